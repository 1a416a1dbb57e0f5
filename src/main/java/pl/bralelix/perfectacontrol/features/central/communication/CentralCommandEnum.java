/*
 * Lists the eleven central command codes, 0x01 to 0x0B, and looks up a constant by its integer
 * code.
 */
package pl.bralelix.perfectacontrol.features.central.communication;

import java.util.HashMap;
import java.util.Map;

public enum CentralCommandEnum {

    NAME_READ(0x01),
    SYSTEM_STATE(0x02),
    USER_CHECK(0x03),
    EVENT_READ(0x04),
    EVENT_TEXT_READ(0x05),
    TROUBLE_LIST(0x06),
    ARM(0x07),
    BYPASS(0x08),
    OUTS_CTRL(0x09),
    CLR_TROUBLE_MEM(0x0A),
    TROUBLE_TEXT_READ(0x0B);

    /**
     * Filled once in the static block from values(); fromInt returns null for a code not listed,
     * such as 0 or 0x0C.
     */
    private static final Map<Integer, CentralCommandEnum> intToTypeMap = new HashMap<Integer, CentralCommandEnum>();

    static {
        for (CentralCommandEnum type : CentralCommandEnum.values()) {
            intToTypeMap.put(type.type, type);
        }
    }

    private final int type;

    CentralCommandEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static CentralCommandEnum fromInt(int i) {
        return intToTypeMap.get(i);
    }
}
