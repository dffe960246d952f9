/*
 * Prompts on standard output for a new value of a named local variable, reads it from standard
 * input, parses it by the variable's type code, stores it back in the parser's locals and pushes
 * it on the value stack. variableName must be set before execute runs. An undefined name only
 * prints an error to standard error and pushes nothing.
 */
package oz.script.builtin;

public class ReadInput extends Expression implements Evaluable {

    String variableName;

    public ReadInput(Environment2 env, int offset) {
        super(env, offset);
    }

    @Override
    public void execute() {
        // One read fills at most 64 bytes; unused slots stay zero and trim removes them, since it
        // strips every char at or below a space.
        byte buffer[] = new byte[64];
        SymbolNode symbol;

        symbol = (SymbolNode) parser.locals.get(variableName);
        if (symbol == null) {
            System.err.println(parser.sourceName + ":Undefined variable: " + variableName);
            return;
        }

        // 1: boolean, 2: integer, 3: float
        switch (symbol.typeCode) {
            case 1:
                System.out.print(parser.sourceName + ":Input value for '" + variableName + "' (boolean): ");
                System.out.flush();
                try {
                    System.in.read(buffer);
                    // new Boolean(String) is true only for "true" in any letter case; any other
                    // text gives false.
                    symbol.value = new Boolean(new String(buffer).trim());
                } catch (Exception ioe) {
                    System.out.println(parser.sourceName + ":Excetion : " + ioe.getClass().getName());
                }
                break;

            case 2:
                System.out.print(parser.sourceName + ":Input value for '" + variableName + "' (integer): ");
                System.out.flush();
                try {
                    System.in.read(buffer);
                    // A non-numeric entry throws NumberFormatException, caught below, so the
                    // symbol keeps its old value, which is still pushed.
                    symbol.value = new Integer(new String(buffer).trim());
                } catch (Exception ioe) {
                    System.out.println(parser.sourceName + ":Excetion : " + ioe.getClass().getName());
                }
                break;

            case 3:
                System.out.print(parser.sourceName + ":Input value for '" + variableName + "' (float): ");
                System.out.flush();
                try {
                    System.in.read(buffer);
                    symbol.value = new Double(new String(buffer).trim());
                } catch (Exception ioe) {
                    System.out.println(parser.sourceName + ":Excetion : " + ioe.getClass().getName());
                }
                break;
        }

        // Runs even when parsing failed or the type code matched no case, storing the symbol back
        // unchanged.
        parser.locals.put(variableName, symbol);

        parser.stack.push(symbol.value);

    }
}
