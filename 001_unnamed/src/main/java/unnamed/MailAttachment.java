/*
 * Stream over a bounded length of input that describes one mail attachment as short tag strings.
 * getTypeName produces a newMailAttachment tag with the message id mapped through Callback, the
 * attachment id, the file name escaped by Callback, and the remaining size. resolveName produces a
 * mailAttachmentData tag that carries the given string as data.
 */
package unnamed;

import java.io.InputStream;

public final class MailAttachment extends BoundedStream
{

    public MailAttachment(Callback handler, InputStream in, int length, String fileName, String messageId, String attachmentId)
    {
        super(handler, in, length);
        callback = handler;
        this.fileName = fileName;
        this.messageId = messageId;
        this.attachmentId = attachmentId;
        (new StringBuffer()).append("MailAttachment: messageId=").append(messageId).append(" attachmentId=").append(attachmentId).toString();
    }

    public final void start2()
    {
        if(handler == null)
            return;
    }

    public final String getTypeName()
    {
        StringBuffer ans;
        (ans = new StringBuffer("<newMailAttachment messageId='")).append(Callback.mapMessageId(callback, messageId));
        ans.append("' attId='");
        ans.append(attachmentId);
        ans.append("' fileName='");
        Callback.appendEscaped(ans, fileName);
        ans.append("' size='");
        // The size is the stream's remaining count at the moment this is called, not the original
        // length.
        ans.append(remaining);
        ans.append("' />");
        return ans.toString();
    }

    public final String resolveName(String uri)
    {
        StringBuffer data;
        (data = new StringBuffer("<mailAttachmentData messageId='")).append(Callback.mapMessageId(callback, messageId));
        data.append("' attId='");
        data.append(attachmentId);
        data.append("' data='");
        // The result has the shape <mailAttachmentData messageId='…' attId='…' data='…'/>, with
        // the argument placed in data.
        data.append(uri);
        data.append("'/>");
        return data.toString();
    }

    private String fileName;
    public String messageId;
    private String attachmentId;
    private final Callback callback;
}
