/*
 * Carries chat typing state. It holds an msisdn (empty by default), a typing flag (false by
 * default) and a conversation id (null until set). It offers plain getters and setters with no
 * validation.
 */
package at.teltetia.android.event;

/**
 * user typing status for chat
 *
 */
public class UserTypingEvent {

    private String mMsisdn = "";
    private boolean mIsTyping = false;
    private String mConversationId;

    public String getmConversationId() {
        return mConversationId;
    }

    public void setmConversationId(String mConversationId) {
        this.mConversationId = mConversationId;
    }

    public String getmMsisdn() {
        return mMsisdn;
    }

    public void setmMsisdn(String mMsisdn) {
        this.mMsisdn = mMsisdn;
    }

    public boolean ismIsTyping() {
        return mIsTyping;
    }

    public void setmIsTyping(boolean mIsTyping) {
        this.mIsTyping = mIsTyping;
    }
}
