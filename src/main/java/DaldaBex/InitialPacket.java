/*
 * A long-header packet of kind 0 in space 0, named "Initial". Its token, empty by default, is
 * written as a varint length followed by the token bytes.
 */
package DaldaBex;

public class InitialPacket extends LongHeaderPacket
{
    private byte[] token = Constants.EMPTY;

    public void setToken(byte[] token)
    {
        this.token = token;
    }

    @Override
    void writeToken(PacketBuffer out)
    {
        out.writeVarint(token.length);
        out.writeBytes(token);
    }

    @Override
    int getKind()
    {
        return 0;
    }

    @Override
    public int getSpace()
    {
        return 0;
    }

    @Override
    public String getTypeName()
    {
        return "Initial";
    }
}
