package com.sap.conn.rfc.engine;

import com.sap.conn.jco.JCoFunctionUnitState;

import java.util.List;
import java.util.Map;

/**
 * A bgRFC unit as BGRFC_DEST_SHIP brings it: its id, type, attributes and recorded calls.
 */
public class BgRfcUnit
{
    private final byte[] unitId;
    private final char unitType;
    private final Map<String, Object> attributes;
    private final List<Map<String, Object>> calls;

    BgRfcUnit(byte[] unitId, char unitType, Map<String, Object> attributes, List<Map<String, Object>> calls)
    {
        this.unitId = unitId;
        this.unitType = unitType;
        this.attributes = attributes;
        this.calls = calls;
    }

    public byte[] getUnitId()
    {
        return unitId;
    }

    /** @return 'T' for a transactional unit, 'Q' for a queued one */
    public char getUnitType()
    {
        return unitType;
    }

    /** @return the attributes the unit was sent with: USER */
    public Map<String, Object> getAttributes()
    {
        return attributes;
    }

    public int getFunctionCount()
    {
        return calls.size();
    }

    /** Makes function i the call the playback handle serves next. */
    public void setCurrentFunctionData(int i, RfcIoOpenCntl subHandle)
    {
        subHandle.setRecordedCalls(calls.subList(i, i + 1));
    }

    /** @return the unit type of a UNIT_KIND: 0 transactional, 1 queued */
    public static char convertUnitType(int unitKind)
    {
        return unitKind == 0 ? 'T' : 'Q';
    }

    /**
     * @return the STATE that BGRFC_CHECK_UNIT_STATE_SERVER reports: the ordinal of the state, or
     *         that of NOT_FOUND for no state
     */
    public static int convertState(JCoFunctionUnitState state)
    {
        return (state == null ? JCoFunctionUnitState.NOT_FOUND : state).ordinal();
    }
}
