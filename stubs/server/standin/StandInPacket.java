// Stands in for a Minecraft client packet: a field of each kind that the plug-in's checks read.
package standin;

public class StandInPacket {
    public String channel;
    public int id;
    public int value;
    public long position;
    public int[] slots;
    public byte[] data;
}
