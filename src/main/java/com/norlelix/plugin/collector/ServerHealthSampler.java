package com.norlelix.plugin.collector;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Server;

/**
 * Mesures sante serveur tolerantes : chaque getter intercepte les erreurs et
 * retourne une valeur par defaut ou null quand la source est indisponible.
 */
public final class ServerHealthSampler {

    /** Octets par MB : 1048576. */
    private static final double BYTES_PER_MB = 1024.0 * 1024.0;
    /** Nanosecondes par ms : 1e6. */
    private static final double NANOS_PER_MS = 1_000_000.0;

    /**
     * Classe de l'extension optionnelle utilisee par {@link #cpuPercent()}.
     */
    private static final String EXTENDED_OS_BEAN = "com.sun.management.OperatingSystemMXBean";

    /**
     * Latches : une fois `getTickTimes()`/`getAverageTickTime()` detecte comme
     * absent (appel en erreur), ne plus jamais retenter. Les deux latches sont
     * independants.
     */
    private volatile boolean tickTimesAbsent;
    /**
     * Each latch is set only when the call throws. A null or empty result is not latched and is
     * retried.
     */
    private volatile boolean averageTickTimeAbsent;

    /**
     * Cache du bean OS et de la methode getProcessCpuLoad resolue par reflexion ;
     * processCpuLoadAbsent bloque toute nouvelle tentative apres un echec.
     */
    private volatile OperatingSystemMXBean osBean;
    private volatile Method processCpuLoad;
    private volatile boolean processCpuLoadAbsent;

    /** TPS sur 1 min, jamais au-dessus de 20.0 ; 20.0 si indisponible. */
    public double tps() {
        try {
            // Catching Throwable also covers NoSuchMethodError on server APIs without getTPS().
            double[] tps = Bukkit.getTPS();
            if (tps == null || tps.length <= 0) {
                return 20.0;
            }
            double oneMinute = tps[0];
            // Rejects NaN, infinities, zero and negatives.
            if (!Double.isFinite(oneMinute) || !(oneMinute > 0)) {
                return 20.0;
            }
            // TPS can read above 20 after catching up, so it is capped.
            return Math.min(20.0, oneMinute);
        } catch (Throwable t) {
            return 20.0;
        }
    }

    /**
     * Duree moyenne d'un tick en ms, depuis les tick times du serveur, sinon
     * depuis getAverageTickTime(). Null si les deux sources sont indisponibles.
     */
    public Double msptAvg() {
        Server server;
        try {
            server = Bukkit.getServer();
        } catch (Throwable t) {
            return null;
        }
        // getServer() can be null before the server is set up.
        if (server == null) {
            return null;
        }
        Double fromTicks = msptFromTickTimes(server);
        // Falls back to getAverageTickTime only when the tick times give no value (absent, empty,
        // or no positive sample).
        return fromTicks != null ? fromTicks : msptFromAverage(server);
    }

    /**
     * Moyenne des echantillons positifs de getTickTimes() (en ns), convertie en ms.
     */
    private Double msptFromTickTimes(Server server) {
        if (tickTimesAbsent) {
            return null;
        }
        long[] samples;
        try {
            samples = server.getTickTimes();
        } catch (Throwable t) {
            tickTimesAbsent = true;
            return null;
        }
        if (samples == null || samples.length == 0) {
            return null;
        }
        long total = 0L;
        int counted = 0;
        for (long sample : samples) {
            // Zero or negative samples are excluded from both sum and count. For example,
            // {50_000_000, 0, 30_000_000} ns gives 80e6/2 = 40e6 ns, so 40.0 ms.
            if (sample > 0) {
                total += sample;
                counted++;
            }
        }
        if (counted == 0) {
            return null;
        }
        return finitePositive((total / (double) counted) / NANOS_PER_MS);
    }

    private Double msptFromAverage(Server server) {
        if (averageTickTimeAbsent) {
            return null;
        }
        double ms;
        try {
            ms = server.getAverageTickTime();
        } catch (Throwable t) {
            averageTickTimeAbsent = true;
            return null;
        }
        return finitePositive(ms);
    }

    private static Double finitePositive(double value) {
        return Double.isFinite(value) && value > 0 ? Double.valueOf(value) : null;
    }

    /**
     * CPU du processus serveur, en %, via {@link #EXTENDED_OS_BEAN} resolue par
     * reflexion. Null si l'extension est absente ou si l'appel echoue.
     */
    public Double cpuPercent() {
        Method method = resolveProcessCpuLoad();
        if (method == null) {
            return null;
        }
        try {
            // osBean is always assigned before processCpuLoad in resolveProcessCpuLoad, so it is
            // non-null here.
            Object value = method.invoke(osBean);
            if (!(value instanceof Number n)) {
                return null;
            }
            double ratio = n.doubleValue();
            // getProcessCpuLoad returns a negative value when unavailable. A ratio of 0.25 becomes
            // 25.0, and there is no upper clamp.
            if (!Double.isFinite(ratio) || ratio < 0) {
                return null;
            }
            return ratio * 100.0;
        } catch (Throwable t) {
            // Once a method is cached, resolveProcessCpuLoad returns it before checking this flag,
            // so invoke is still attempted on later calls.
            processCpuLoadAbsent = true;
            return null;
        }
    }

    private Method resolveProcessCpuLoad() {
        Method cached = processCpuLoad;
        if (cached != null) {
            return cached;
        }
        if (processCpuLoadAbsent) {
            return null;
        }
        try {
            OperatingSystemMXBean bean = osBean;
            if (bean == null) {
                bean = ManagementFactory.getOperatingSystemMXBean();
                if (bean == null) {
                    processCpuLoadAbsent = true;
                    return null;
                }
                // This must be stored before processCpuLoad is published, because cpuPercent
                // invokes on osBean as soon as it sees the method.
                osBean = bean;
            }
            // Reflection avoids a compile-time dependency on com.sun.management. An absent class
            // throws and latches processCpuLoadAbsent.
            Class<?> extended = Class.forName(EXTENDED_OS_BEAN);
            if (!extended.isInstance(bean)) {
                processCpuLoadAbsent = true;
                return null;
            }
            Method method = extended.getMethod("getProcessCpuLoad");
            processCpuLoad = method;
            return method;
        } catch (Throwable t) {
            processCpuLoadAbsent = true;
            return null;
        }
    }

    /** RAM JVM utilisee en MB (total - libre) ; null si indisponible. */
    public Double ramUsedMb() {
        try {
            Runtime runtime = Runtime.getRuntime();
            // This measures the currently committed heap minus its free part. For example,
            // 536870912 - 134217728 = 402653184 bytes, which is 384.0 MB.
            long usedBytes = runtime.totalMemory() - runtime.freeMemory();
            // A non-positive difference is reported as unavailable rather than zero.
            if (usedBytes <= 0) {
                return null;
            }
            return finitePositive(usedBytes / BYTES_PER_MB);
        } catch (Throwable t) {
            return null;
        }
    }
}
