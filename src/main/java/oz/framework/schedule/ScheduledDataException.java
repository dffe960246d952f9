package oz.framework.schedule;

import oz.framework.policy.ExceptionFactory;

/**
 *
 * <p>OZSchedule</p>
 * <p>Scheduled Data 에 대한 예외 처리</p>
 */
public class ScheduledDataException extends Exception {
    /**
     * Kept separately so toString and getMessage can mask it; the message passed to super is
     * unused.
     */
    private String message = "";
    private int errorCode = 0;

    /**
     * @param errorCode	오류 코드
     * @param message	오류 메시지
     */
    public ScheduledDataException(int errorCode, String message) {
        this.message = message;
        this.errorCode = errorCode;
    }

    /**
     * 오류 코드
     */
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * 메시지 리턴 함수
     */
    public String toString() {
        // Both text accessors pass the message through ExceptionFactory.maskMessage, so callers
        // never get the raw text.
        return ExceptionFactory.maskMessage(this.message);
    }

    /**
     * 메시지 리턴 함수
     */
    public String getMessage() {
        return ExceptionFactory.maskMessage(this.message);
    }
}
