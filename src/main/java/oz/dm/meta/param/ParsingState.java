/*
 * Finite state machine that checks the token sequence produced by ParameterParser. Delimiters must
 * pair up around exactly one text body, text between pairs is a constant, and end of input is
 * accepted only outside an open function. Each transition moves from the current state according
 * to the token class and returns the new state. A rejected move records a message and sets -1, and
 * every later call then fails. The parser reads getState after each transition to choose what to
 * emit, and reads getErrorMessage when the state is -1.
 */
package oz.dm.meta.param;

final class ParsingState {

    //====================
    // Input Token
    //====================
    // 0 - End of input string.
    // 1 - delimeter token                  (ex)'#'
    // 2 - Function or constant token       (ex)'factory...' or '......Name#'
    //====================

    //====================
    // State
    //====================
    // 0  - No token read yet
    // 1  - function opener token. (ex)'#'
    // 3  - function body token. (ex)'factory.TlfCode'
    // 2  - function closer token. (ex)'#'
    // 4  - constant token. (ex)'...Operator#'
    // 5  - success
    // -1 - error
    //====================
    private int previousState = 0;
    private int state = 0;
    private String errorMessage;

    public ParsingState() {
    }

    /**
     * Each reachable branch returns a value. Example for the tokens of "a#X.Y#": text gives 4,
     * delimiter gives 1, body gives 3, delimiter gives 2, and EOF gives 5.
     */
    int transition(int token) {
        switch (state) {
            // An error state is sticky: any further token keeps the state at -1 and replaces the
            // message.
            case -1:
                return fail(-1, "Internal Error. Already error occured");

            case 0:
                switch (token) {
                    case 0:
                        return setState(5);
                    case 1:
                        return setState(1);
                    case 2:
                        return setState(4);
                    default:
                }
            case 4:
                switch (token) {
                    case 0:
                        return setState(5);
                    case 1:
                        return setState(1);
                    case 2:
                        return fail(-1, "Internal error. Continues two constant token.");
                    default:
                }
            case 1:
                switch (token) {
                    case 0:
                        return fail(-1, "Unexpected end. Function body required");
                    case 1:
                        return fail(-1, "Continues two delimeter token.");
                    case 2:
                        return setState(3);
                    default:
                }
            case 3:
                switch (token) {
                    case 0:
                        return fail(-1, "Unexpected end. Function closer required");
                    case 1:
                        return setState(2);
                    case 2:
                        return fail(-1, "Internal error. Continues two constant token");
                    default:
                }
            case 2:
                switch (token) {
                    case 0:
                        return setState(5);
                    case 1:
                        return setState(1);
                    case 2:
                        return setState(4);
                    default:
                }
                return fail(-1, "Internal Error. Already error occured");

            // Success is terminal: any token fed after EOF has been accepted is an error.
            case 5:
                return fail(-1, "Internal Error. Already SUCCESS ");
            default:
                return fail(-1, "Internal Error. NOT support token or state");
        }
    }

    int getState() {
        return this.state;
    }

    String getErrorMessage() {
        return this.errorMessage;
    }

    // 
    // Set a new state to a state.
    // return a new state.
    // 
    private int setState(int newState) {
        // previousState is updated on every move, including moves into -1.
        previousState = state;
        state = newState;
        return state;
    }

    /**
     * 
     * @param newState
     * @return
     */
    private int fail(int newState, String errorMessage) {
        // The message is stored before the state changes, so it is already available when the
        // caller sees -1.
        this.errorMessage = errorMessage;
        return setState(newState);
    }
}
