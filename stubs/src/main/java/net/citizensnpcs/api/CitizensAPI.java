/* Stand-in for Citizens' CitizensAPI (only what this project calls). */
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

public final class CitizensAPI {
    private static volatile CitizensPlugin implementation;
    private CitizensAPI() { }

    public static NPCRegistry getNPCRegistry() {
        CitizensPlugin impl = implementation;
        if (impl == null) {
            throw new IllegalStateException("no implementation set");
        }
        return impl.getNPCRegistry();
    }

    /** Unlike the real one, may replace or clear the implementation (several servers in one JVM). */
    public static void setImplementation(CitizensPlugin implementation) { CitizensAPI.implementation = implementation; }
}
