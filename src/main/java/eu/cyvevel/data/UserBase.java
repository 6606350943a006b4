/*
 * Plain mutable holder for a user's invite and message counts, a not-confirmed flag and a
 * sameGcmid count, with getters and setters that store values unchecked.
 */
package eu.cyvevel.data;

public class UserBase {

    private int invites;
    private int messages;
    /**
     * Defaults to false, so a new instance reads as confirmed until the setter is called.
     */
    private boolean notConfirmed;
    private int sameGcmid;

    public int getMessages() {
        return messages;
    }

    public void setMessages(int messages) {
        this.messages = messages;
    }

    public int getInvites() {
        return invites;
    }

    public void setInvites(int invites) {
        this.invites = invites;
    }

    public boolean isNotConfirmed() {
        return notConfirmed;
    }

    public void setNotConfirmed(boolean notConfirmed) {
        this.notConfirmed = notConfirmed;
    }

    public int getSameGcmid() {
        return sameGcmid;
    }

    public void setSameGcmid(int sameGcmid) {
        this.sameGcmid = sameGcmid;
    }

}
