package com.evbetor.fade;

/** Why a sub-level's fade timer was reset to 0. The server logs this string when interrupting fade so
 *  operators can tell a walking-on player from a block edit from pure inactivity. */
public enum ResetReason {
    /**
     * NEW is the reason collect() reports for a sub-level with no tracked state yet.
     */
    NEW("\u521a\u767b\u8bb0"),
    BLOCK_CHANGE("\u7ed3\u6784\u4e0a\u7684\u65b9\u5757\u53d1\u751f\u4e86\u53d8\u5316\uff08\u73a9\u5bb6\u64cd\u4f5c\uff0c\u6216\u8fd0\u8f6c\u4e2d\u7684\u673a\u68b0\uff09"),
    PLAYER_STANDING("\u6709\u73a9\u5bb6\u7ad9\u5728\u7ed3\u6784\u4e0a"),
    MOVEMENT("\u7ed3\u6784\u81ea\u8eab\u53d1\u751f\u4e86\u8fd0\u52a8"),
    NAMEPLATE("\u88ab\u94ed\u724c\u547d\u540d\uff08\u8c41\u514d\uff09"),
    MASS_THRESHOLD("\u8d28\u91cf\u8fbe\u5230\u9608\u503c\uff08\u8c41\u514d\uff09"),
    ATTACHED("\u6302\u5728\u88ab\u8c41\u514d\u7684\u7ed3\u6784\u4e0a\uff08\u8f74\u627f/\u5173\u8282\u8fde\u63a5\uff09"),
    CONTACT("\u4e0e\u88ab\u8c41\u514d\u7684\u7ed3\u6784\u63a5\u89e6\uff08\u505c\u653e/\u8d34\u9760\uff09"),
    ENVELOPE("\u4f4d\u4e8e\u88ab\u8c41\u514d\u7684\u7ed3\u6784\u5185\u90e8\uff08\u5305\u7edc\uff09"),
    DISABLED("\u603b\u5f00\u5173\u5df2\u5173\u95ed"),
    COMMAND("\u88ab\u6307\u4ee4\u624b\u52a8\u91cd\u7f6e");

    /**
     * This text goes into the server log reset line and the /fade command output.
     */
    private final String description;

    ResetReason(String description) {
        this.description = description;
    }

    public String description() {
        return description;
    }
}
