package mr.ultrasound.ultrasync.iretrieve;

/**
 * One search result of ServerList: a station's name and address, or this device itself when
 * b_local is set. The native core fills the public fields directly.
 */
public class Server {
    public String name = "";
    public String ip_addr = "";
    public boolean b_local = false;

    public Server() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIp_addr(String ip_addr) {
        this.ip_addr = ip_addr;
    }

    public void clear() {
        name = "";
        ip_addr = "";
        b_local = false;
    }
}
