/*
 * Result of the running tag access, shared by every part of the protocol: counts of tags that
 * answered with success or with an error, the last error codes, the data read and the number of
 * inventory rounds (retries) so far. clear() starts a new access.
 */
package co.kr.veldazo.sled;

class TagAccessResult {
    private static int successCount;
    private static int tagErrorCount;
    private static int tagErrorCode;
    private static int accessErrorCode;
    private static int inventoryCount;
    private static String tagData;

    protected static void clear() {
        successCount = 0;
        tagErrorCount = 0;
        tagErrorCode = 0;
        accessErrorCode = 0;
        inventoryCount = 0;
        tagData = null;
    }

    protected final void reset() {
        clear();
    }

    /**
     * No tag answered the access yet, so it is to be repeated.
     */
    protected final boolean needsRetry() {
        return successCount == 0 && tagErrorCount == 0;
    }

    protected final boolean isRetryLimitReached(final int retryCount) {
        return inventoryCount >= retryCount;
    }

    protected final void incrementInventoryCount() {
        inventoryCount++;
    }

    protected final int getInventoryCount() {
        return inventoryCount;
    }

    protected final void addSuccess() {
        successCount++;
    }

    protected final int getSuccessCount() {
        return successCount;
    }

    protected final void addTagError() {
        tagErrorCount++;
    }

    protected final int getTagErrorCount() {
        return tagErrorCount;
    }

    protected final int getTagErrorCode() {
        return tagErrorCode;
    }

    protected final void setTagErrorCode(final int code) {
        tagErrorCode = code;
    }

    protected final int getAccessErrorCode() {
        return accessErrorCode;
    }

    protected final void setAccessErrorCode(final int code) {
        accessErrorCode = code;
    }

    protected final String getTagData() {
        return tagData;
    }

    protected final void setTagData(final String data) {
        tagData = data;
    }
}
