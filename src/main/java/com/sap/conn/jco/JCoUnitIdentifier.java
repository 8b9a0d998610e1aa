package com.sap.conn.jco;

/**
 * Identifies a bgRFC unit: its id and whether it is transactional ('T') or queued ('Q').
 */
public class JCoUnitIdentifier
{
    private byte[] id;
    private Character type;

    public JCoUnitIdentifier(byte[] id, Character type)
    {
        update(id, type);
    }

    /** Takes another unit's id and type; null and null for none. */
    public void update(byte[] id, Character type)
    {
        this.id = id;
        this.type = type;
    }

    public byte[] getID()
    {
        return id;
    }

    public Character getType()
    {
        return type;
    }
}
