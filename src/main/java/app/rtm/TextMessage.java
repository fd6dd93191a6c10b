/*
 * A text-only BRtmMessage carrying a mutable string. The constructor sets messageType to 1, and
 * offlineMessage stays false because nothing here changes it.
 */
package app.rtm;

import com.baidu.cloud.network.internal.BRtmMessage;

/**
 * 文本消息{@link BRtmMessage}子类；
 */
public class TextMessage extends BRtmMessage {

    public String text = "";
    public boolean offlineMessage = false;
    public int messageType = 0;

    /**
     * text is stored exactly as given, so a null is kept.
     */
    public TextMessage(String text) {
        this.text = text;
        this.messageType = 1;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getText() {
        return this.text;
    }
    
    public int getMessageType() {
        return this.messageType;
    }
    
    public boolean isOfflineMessage() {
        return this.offlineMessage;
    }
    
}
