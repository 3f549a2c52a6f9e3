package mr.ultrasound.ultrasync.iretrieve;

/**
 * What ServerList hands the native search: the word a station's name must hold (empty for all)
 * and the broadcast address to search on. The native core reads the public fields directly.
 */
public class ServerLimitedWord {
    public String name = "";
    public String broadcastIp = "";

    public void setName(String name) {
        this.name = name;
    }

    public void setBroadcastIp(String broadcastIp) {
        this.broadcastIp = broadcastIp;
    }
}
