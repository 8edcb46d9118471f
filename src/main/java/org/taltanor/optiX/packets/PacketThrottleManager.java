package org.taltanor.optiX.packets;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.taltanor.optiX.config.OptiXConfig;
import org.taltanor.optiX.monitoring.LagMonitor;

/**
 * Decides per packet whether to drop, delay or flag it. Combines a server-wide factor derived from
 * recent TPS with per-player one-second counters.
 */
public class PacketThrottleManager {
    private final OptiXConfig config;
    private final LagMonitor lagMonitor;
    /**
     * Entries are created lazily by shouldThrottleClientPacket and updatePlayerPacketCount. They
     * are removed only by cleanupPlayer or reset.
     */
    private final Map<UUID, PlayerThrottleData> playerThrottleData = new ConcurrentHashMap<>();
    
    private long lastGlobalThrottleCheck = System.currentTimeMillis();
    private int globalPacketCount = 0;
    private double globalThrottleFactor = 1.0;
    
    // Priorités des paquets par nom de type
    private final Map<String, Integer> packetPriorities = new HashMap<>();
    
    public PacketThrottleManager(OptiXConfig config, LagMonitor lagMonitor) {
        this.config = config;
        this.lagMonitor = lagMonitor;
        
        // Initialiser les priorités de paquets
        initializePacketPriorities();
    }
    
    private void initializePacketPriorities() {
        // Priorités par défaut - plus le nombre est élevé, plus la priorité est élevée
        Map<String, Integer> defaults = new HashMap<>();
        defaults.put("KEEP_ALIVE", 100);
        defaults.put("PLAYER_INFO", 90);
        defaults.put("CHAT", 80);
        defaults.put("ENTITY_STATUS", 70);
        defaults.put("ENTITY_VELOCITY", 60);
        defaults.put("ENTITY_METADATA", 50);
        defaults.put("ENTITY_TELEPORT", 40);
        defaults.put("PARTICLE", 30);
        defaults.put("UPDATE_LIGHT", 20);
        
        // Defaults go in first so config entries with the same name override them. Names found in
        // neither map get 0 in shouldDropPacket and 50 in getThrottleDelay.
        packetPriorities.putAll(defaults);
        
        // Charger les priorités personnalisées depuis la config si elles existent
        Map<String, Integer> customPriorities = config.getPacketPriorities();
        if (customPriorities != null) {
            // Keys must match the packet type's toString form to take effect.
            packetPriorities.putAll(customPriorities);
        }
    }
    
    /**
     * Détermine si un paquet doit être ignoré en fonction du throttling
     * @param playerId L'UUID du joueur
     * @param packetType Le type de paquet
     * @return true si le paquet doit être ignoré, false sinon
     */
    public boolean shouldDropPacket(UUID playerId, PacketTypeCommon packetType) {
        // Vérifier si on doit appliquer un throttling global
        if (shouldGloballyThrottle()) {
            // Obtenir la priorité du paquet
            int priority = packetPriorities.getOrDefault(packetType.toString(), 0);
            
            // Les paquets à haute priorité sont moins susceptibles d'être ignorés
            double dropChance = calculateDropChance(priority);
            
            // While global throttling is on, per-player limits are not consulted. For example,
            // factor 0.6 and priority 30 give 0.4 × 0.7 = 0.28 drop chance.
            return Math.random() < dropChance;
        }
        
        // Vérifier si ce joueur est sujet à un throttling
        PlayerThrottleData data = playerThrottleData.get(playerId);
        // Players with no recorded data are never dropped here.
        if (data != null && data.shouldThrottle()) {
            int priority = packetPriorities.getOrDefault(packetType.toString(), 0);
            return data.shouldDropPacket(priority);
        }
        
        return false;
    }
    
    /**
     * Obtient un délai (en ticks) avant d'envoyer un paquet pour éviter la congestion
     * @param playerId L'UUID du joueur
     * @param packetType Le type de paquet
     * @return Le délai en ticks (0 = pas de délai)
     */
    public int getThrottleDelay(UUID playerId, PacketTypeCommon packetType) {
        // Obtenir la santé du serveur
        double tps = lagMonitor.getRecentTPS();
        
        // Déterminer le délai de base en fonction de la santé du serveur
        int baseDelay = 0;
        // TPS below 10 gives 2 ticks and below 15 gives 1; otherwise 0.
        if (tps < 10) {
            baseDelay = 2;
        } else if (tps < 15) {
            baseDelay = 1;
        }
        
        // Ajuster le délai en fonction de la priorité du paquet
        int priority = packetPriorities.getOrDefault(packetType.toString(), 50);
        // Each 25 priority points removes one tick, so priority 50 or more is never delayed. At
        // TPS 8, priority 30 gets 1 tick and priority 20 gets 2.
        baseDelay = Math.max(0, baseDelay - (priority / 25));
        
        return baseDelay;
    }
    
    /**
     * Détermine si un type de paquet client dépasse la limite par seconde
     * @param playerId L'UUID du joueur
     * @param packetType Le type de paquet
     * @return true si la limite est dépassée, false sinon
     */
    public boolean shouldThrottleClientPacket(UUID playerId, PacketTypeCommon packetType) {
        // Creates the entry if absent, but counts only grow through updatePlayerPacketCount.
        PlayerThrottleData data = playerThrottleData.computeIfAbsent(
                playerId, k -> new PlayerThrottleData(config));
        
        return data.shouldThrottleClientPacket(packetType);
    }
    
    // Vérifier si un throttling global doit être appliqué
    private boolean shouldGloballyThrottle() {
        long now = System.currentTimeMillis();
        // Every call counts as one packet, so the count reflects calls to shouldDropPacket within
        // the current window.
        globalPacketCount++;
        
        // Recalculer le facteur de throttling chaque seconde
        if (now - lastGlobalThrottleCheck > 1000) {
            // Recalculated at most about once per second. Calls in between reuse the previous
            // factor.
            double tps = lagMonitor.getRecentTPS();
            
            // Calculer le facteur de throttling en fonction des TPS
            if (tps < 10) {
                globalThrottleFactor = 0.3; // Filtrer agressivement
            } else if (tps < 15) {
                globalThrottleFactor = 0.6; // Filtrer modérément
            } else if (tps < 18) {
                globalThrottleFactor = 0.8; // Filtrer légèrement
            } else {
                globalThrottleFactor = 1.0; // Pas de throttling
            }
            
            // Ajuster en fonction du nombre de paquets
            int maxPacketsPerSecond = config.getInt("packet-throttling.global-max-pps", 50000);
            if (globalPacketCount > maxPacketsPerSecond) {
                // Stacks on the TPS band, e.g. TPS 12 with overflow gives 0.3. At TPS 18 or above,
                // overflow alone gives 0.5 and turns throttling on.
                globalThrottleFactor *= 0.5;
            }
            
            globalPacketCount = 0;
            lastGlobalThrottleCheck = now;
        }
        
        // Stays on until the next recalculation, up to about a second after TPS recovers.
        return globalThrottleFactor < 1.0;
    }
    
    // Calculer la chance de supprimer un paquet en fonction de sa priorité
    private double calculateDropChance(int priority) {
        // Les paquets à haute priorité sont moins susceptibles d'être ignorés
        double baseChance = 1.0 - globalThrottleFactor;
        // A configured priority above 100 makes this negative, so such packets are never dropped.
        // Factor 0.3 with priority 0 gives 0.7.
        double priorityFactor = (100 - priority) / 100.0; // 1.0 à 0.0 pour des priorités de 0 à 100
        
        return baseChance * priorityFactor;
    }
    
    /**
     * Met à jour le comptage de paquets pour un joueur
     * @param playerId L'UUID du joueur
     * @param packetType Le type de paquet
     */
    public void updatePlayerPacketCount(UUID playerId, PacketTypeCommon packetType) {
        PlayerThrottleData data = playerThrottleData.computeIfAbsent(
                playerId, k -> new PlayerThrottleData(config));
        
        data.recordPacket(packetType);
    }
    
    /**
     * Nettoie les données de throttling d'un joueur
     * @param playerId L'UUID du joueur
     */
    public void cleanupPlayer(UUID playerId) {
        playerThrottleData.remove(playerId);
    }
    
    /**
     * Réinitialise toutes les données de throttling
     */
    public void reset() {
        // lastGlobalThrottleCheck is kept, so the next recalculation follows the existing
        // schedule.
        playerThrottleData.clear();
        globalPacketCount = 0;
        globalThrottleFactor = 1.0;
    }
    
    // Classe pour stocker les données de throttling par joueur
    private static class PlayerThrottleData {
        private final OptiXConfig config;
        private final Map<PacketTypeCommon, Integer> packetCounts = new HashMap<>();
        private long lastReset = System.currentTimeMillis();
        private int packetsPerSecond = 0;
        
        public PlayerThrottleData(OptiXConfig config) {
            this.config = config;
        }
        
        public void recordPacket(PacketTypeCommon packetType) {
            // The packet is counted before the window check. A packet arriving after the window
            // expires is counted and then cleared, so the new window starts at zero.
            packetsPerSecond++;
            packetCounts.put(packetType, packetCounts.getOrDefault(packetType, 0) + 1);
            
            // Réinitialiser les compteurs chaque seconde
            if (System.currentTimeMillis() - lastReset > 1000) {
                packetsPerSecond = 0;
                packetCounts.clear();
                lastReset = System.currentTimeMillis();
            }
        }
        
        public boolean shouldThrottle() {
            int maxPPS = config.getInt("packet-throttling.player-max-pps", 2000);
            // The comparison is strict: with the default 2000, the 2001st packet in a window
            // triggers it.
            return packetsPerSecond > maxPPS;
        }
        
        public boolean shouldDropPacket(int priority) {
            if (!shouldThrottle()) {
                return false;
            }
            
            // Calculer la chance de supprimer le paquet
            double excessRatio = (double) packetsPerSecond / 
                    config.getInt("packet-throttling.player-max-pps", 2000);
            
            // Grows by half the overshoot and caps at 0.8. For example, 3000 against 2000 gives
            // ratio 1.5 and chance 0.25, and the cap is reached at 5200.
            double dropChance = Math.min(0.8, (excessRatio - 1.0) * 0.5);
            
            // Ajuster en fonction de la priorité
            dropChance *= (100 - priority) / 100.0;
            
            return Math.random() < dropChance;
        }
        
        public boolean shouldThrottleClientPacket(PacketTypeCommon packetType) {
            // Compare le nombre de paquets de ce type à la limite client
            int clientPacketLimit = config.getInt("packet-throttling.client-max-pps", 100);
            int packetCount = packetCounts.getOrDefault(packetType, 0);
            
            // Compares per-type counts in the current one-second window. The limit is strict, with
            // a default of 100.
            return packetCount > clientPacketLimit;
        }
    }
}
