// Stand-in for bglib's dev.bnjc.bglib.BGIParseResult: a parse outcome, success or error.
package dev.bnjc.bglib;

public abstract class BGIParseResult<T> {
    public static class BGIParseSuccess<T> extends BGIParseResult<T> {
        private final T value;

        public BGIParseSuccess(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }
    }

    /** reason: MISSING_TAG, GOBLINLESS (not BGI data), DATA_TOO_SHORT or BAD_DATA */
    public static class BGIParseError<T> extends BGIParseResult<T> {
        private final String reason;

        public BGIParseError(String reason) {
            this.reason = reason;
        }

        @Override
        public String toString() {
            return "BGIParseError[" + reason + "]";
        }
    }
}
