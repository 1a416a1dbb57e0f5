package pl.bralelix.perfectacontrol.features.central.model;

/**
 * One trouble of the central with its name. Indexes 0 and 16 are the SIM 1 and SIM 2 (CME)
 * troubles, whose value is a code rather than a flag.
 */
public class Trouble {

    private final Integer index;
    private final String name;
    private final int trouble;
    private final int memory;

    public Trouble(Integer index, String name, int trouble, int memory) {
        this.index = index;
        this.name = name;
        this.trouble = trouble;
        this.memory = memory;
    }

    public Integer getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public int getTrouble() {
        return trouble;
    }

    public int getMemory() {
        return memory;
    }

    public boolean isSim1CME() {
        return index == 0;
    }

    public boolean isSim2CME() {
        return index == 16;
    }
}
