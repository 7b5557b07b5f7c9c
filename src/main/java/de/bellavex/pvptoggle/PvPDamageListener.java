package de.bellavex.pvptoggle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityDamageByBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectTypeCategory;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Hard PvP enforcement.
 *
 * <p>An interaction between two players is cancelled unless <em>both</em> have PvP enabled.
 * The plugin resolves the <em>attacker</em> of any player-caused {@link EntityDamageByEntityEvent}
 * &mdash; directly, via a projectile shooter, a primed TNT source, an area-effect-cloud source or
 * a tameable's owner.
 *
 * <p>Events are handled at {@link EventPriority#LOW}.
 */
public final class PvPDamageListener implements Listener {

    /** Causes that represent fire or lava damage. */
    private static final Set<DamageCause> FIRE_CAUSES =
            EnumSet.of(DamageCause.FIRE, DamageCause.FIRE_TICK, DamageCause.LAVA);

    /** Blocks whose direct contact counts as fire/lava contact. */
    private static final Set<Material> HOT_BLOCKS =
            Set.of(Material.MAGMA_BLOCK, Material.CAMPFIRE, Material.SOUL_CAMPFIRE);

    /** Causes a block contact is reported under; magma and campfires have their own. */
    private static final Set<DamageCause> CONTACT_CAUSES =
            EnumSet.of(DamageCause.CONTACT, DamageCause.HOT_FLOOR, DamageCause.CAMPFIRE);

    private final PvPTogglePlugin plugin;
    private final PvPManager manager;
    private final PvPWarmup warmup;

    /** Last time each player was told about a blocked action, for the notice cooldown. */
    private final Map<UUID, Long> lastBlockedNotice = new ConcurrentHashMap<>();

    public PvPDamageListener(PvPTogglePlugin plugin, PvPManager manager, PvPWarmup warmup) {
        this.plugin = plugin;
        this.manager = manager;
        this.warmup = warmup;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only player victims are guarded. In a forced-PvP world nothing below runs, so no cancel,
        // no notice and no combat tag.
        if (!(event.getEntity() instanceof Player victim) || isForcedPvpWorld(victim)) return;

        // Null when the damager is not a player and is not traced back to one, or when its source
        // category is switched off in the config.
        Player attacker = resolveAttacker(event.getDamager());
        // Self-inflicted damage, such as one's own arrow or TNT, is left alone.
        if (attacker == null || attacker.getUniqueId().equals(victim.getUniqueId())) return;

        // Both players must have PvP on; the reason only selects which notice the attacker sees.
        BlockReason reason = blockReason(attacker, victim);
        if (reason != null) {
            event.setCancelled(true);
            notifyBlocked(attacker, victim, reason);
            return;
        }

        // Allowed hit between two active participants: tag both sides for the combat timer.
        manager.tagCombat(attacker.getUniqueId());
        manager.tagCombat(victim.getUniqueId());

        // Combat abort: any allowed hit interrupts a pending warm-up for both sides.
        if (!warmup.isIdle()) {
            // Both sides are interrupted, whichever of them started the warm-up.
            warmup.interrupt(attacker.getUniqueId());
            warmup.interrupt(victim.getUniqueId());
        }
    }

    // --- Fire / lava environment -------------------------------------------------------------

    /** Best-effort fire/lava protection: cancels burn damage when the exposed player has PvP off. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEnvironmentalDamage(EntityDamageEvent event) {
        // Opt-in. When switched off, burn damage passes through this handler untouched.
        if (!plugin.config().protectEnvironmentalFire()) return;
        if (!isFireOrLava(event)) return;
        // There is no attacker here, so only the burning player's own setting decides.
        if (!(event.getEntity() instanceof Player player) || isForcedPvpWorld(player)) return;

        // PvP-on players are fair game for all environments.
        if (!manager.isPvpEnabled(player.getUniqueId())) event.setCancelled(true);
    }

    /**
     * Conservative match: a real fire/lava cause, or a block contact into a hot block. Plain
     * contact (e.g. cacti) is left untouched.
     */
    private static boolean isFireOrLava(EntityDamageEvent event) {
        // These causes always count, whatever the source.
        if (FIRE_CAUSES.contains(event.getCause())) return true;
        if (!CONTACT_CAUSES.contains(event.getCause())) return false;
        // A contact event without a block damager cannot be tied to a hot block, so it does not
        // match.
        if (!(event instanceof EntityDamageByBlockEvent blockDamage)) return false;
        Block source = blockDamage.getDamager();
        // The block damager may be null; null never matches.
        return source != null && HOT_BLOCKS.contains(source.getType());
    }

    // --- Set on fire by an entity ------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCombust(EntityCombustByEntityEvent event) {
        if (!plugin.config().protectPlayerFire()) return;
        if (!(event.getEntity() instanceof Player victim) || isForcedPvpWorld(victim)) return;

        // The combuster is resolved like a hit, so a burning arrow counts only while projectile
        // protection is on.
        Player attacker = resolveAttacker(event.getCombuster());
        if (attacker == null || attacker.getUniqueId().equals(victim.getUniqueId())) return;

        // Cancelled without any notice, unlike a blocked hit.
        if (blockReason(attacker, victim) != null) event.setCancelled(true);
    }

    // --- Harmful splash potions --------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPotionSplash(PotionSplashEvent event) {
        if (!plugin.config().protectPotions()) return;
        ThrownPotion potion = event.getPotion();
        // Only potions thrown by a player are filtered. The forced-PvP check uses the thrower's
        // world, not each target's.
        if (!(potion.getShooter() instanceof Player shooter) || isForcedPvpWorld(shooter)) return;
        // Non-harmful potions reach everyone, including protected players.
        if (!isHarmful(potion)) return;

        // Loops over a copy so that changing intensities cannot affect the iteration.
        for (LivingEntity affected : new ArrayList<>(event.getAffectedEntities())) {
            if (affected instanceof Player target
                    && !target.getUniqueId().equals(shooter.getUniqueId())
                    && blockReason(shooter, target) != null) {
                // Other affected entities, the thrower included, keep their intensity. No notice
                // is sent for potions.
                event.setIntensity(affected, 0.0); // strip the effect for this player
            }
        }
    }

    // --- Lingering harmful clouds ------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onAreaEffectCloudApply(AreaEffectCloudApplyEvent event) {
        if (!plugin.config().protectPotions()) return;
        AreaEffectCloud cloud = event.getEntity();
        // Only clouds whose source is a player are filtered. The world check uses that player's
        // world.
        if (!(cloud.getSource() instanceof Player shooter) || isForcedPvpWorld(shooter)) return;
        if (!isHarmful(cloud)) return;

        // Edits the event's own list, so blocked players skip only this application. The cloud's
        // later applications are checked again.
        event.getAffectedEntities().removeIf(affected -> affected instanceof Player target
                && !target.getUniqueId().equals(shooter.getUniqueId())
                && blockReason(shooter, target) != null);
    }

    // --- Fishing a player --------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        if (!plugin.config().protectFishingRod()) return;
        // Only the state in which a hooked entity is pulled is handled. Casting and other states
        // pass.
        if (event.getState() != PlayerFishEvent.State.CAUGHT_ENTITY) return;
        if (!(event.getCaught() instanceof Player caught)) return;

        Player fisher = event.getPlayer();
        // The forced-PvP world is taken from the fisher's position.
        if (fisher.getUniqueId().equals(caught.getUniqueId()) || isForcedPvpWorld(fisher)) return;

        BlockReason reason = blockReason(fisher, caught);
        if (reason != null) {
            event.setCancelled(true);
            notifyBlocked(fisher, caught, reason);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the notice timestamp so the map only holds entries for players who have not quit.
        lastBlockedNotice.remove(event.getPlayer().getUniqueId());
    }

    // --- helpers -----------------------------------------------------------------------------

    private Player resolveAttacker(Entity damager) {
        // Direct hits always resolve, independent of any config flag.
        if (damager instanceof Player player) return player;
        PvPConfig config = plugin.config();
        if (damager instanceof Projectile projectile) {
            // Non-player shooters map to null and are never blocked.
            return config.protectProjectiles() ? asPlayer(projectile.getShooter()) : null;
        }
        if (damager instanceof TNTPrimed tnt) {
            // Only a player source counts; TNT lit by anything else passes.
            return config.protectExplosions() && tnt.getSource() instanceof Player owner
                    ? owner : null;
        }
        if (damager instanceof AreaEffectCloud cloud) {
            return config.protectPotions() ? asPlayer(cloud.getSource()) : null;
        }
        if (damager instanceof Tameable pet) {
            // An owner that is not a Player instance resolves to null, so that pet's hits pass.
            return config.protectPets() && pet.getOwner() instanceof Player owner
                    ? owner : null;
        }
        // Any other damager type resolves to null and is never blocked.
        return null;
    }

    private static Player asPlayer(ProjectileSource source) {
        return source instanceof Player player ? player : null;
    }

    /** Why an interaction between two players is blocked. */
    private enum BlockReason {
        TARGET_PROTECTED("blocked-target"),
        SELF_PROTECTED("blocked-self");

        /**
         * The message key is looked up in the language files.
         */
        private final String messageKey;

        BlockReason(String messageKey) {
            this.messageKey = messageKey;
        }

        String messageKey() {
            return messageKey;
        }
    }

    /** The message-appropriate reason an interaction would be blocked, or {@code null} if allowed. */
    private BlockReason blockReason(Player attacker, Player target) {
        // The target is checked first. When both players have PvP off, the attacker is told the
        // target is protected.
        if (!manager.isPvpEnabled(target.getUniqueId())) return BlockReason.TARGET_PROTECTED;
        if (!manager.isPvpEnabled(attacker.getUniqueId())) return BlockReason.SELF_PROTECTED;
        return null;
    }

    private void notifyBlocked(Player notified, Player other, BlockReason reason) {
        PvPConfig config = plugin.config();
        // Notice cooldown to avoid chat spam from repeated/aoe fire.
        int cooldown = config.blockedCooldownSeconds();
        // A cooldown of 0 or less turns off throttling, so every blocked action sends a notice.
        if (cooldown > 0) {
            long now = System.currentTimeMillis();
            Long last = lastBlockedNotice.get(notified.getUniqueId());
            // The cooldown is per notified player. With a cooldown of 3, a notice 2500 ms after
            // the last one is dropped and does not reset the window, so at most one notice goes
            // out every 3 s.
            if (last != null && now - last < cooldown * 1000L) return;
            lastBlockedNotice.put(notified.getUniqueId(), now);
        }

        PvPMessages messages = plugin.messages();
        if (config.blockedInActionbar()) {
            // Action-bar notices use the message without the prefix.
            notified.sendActionBar(messages.plain(reason.messageKey(),
                    PvPMessages.playerTag(other.getName())));
        } else {
            notified.sendMessage(messages.get(reason.messageKey(), PvPMessages.playerTag(other.getName())));
        }
    }

    private boolean isForcedPvpWorld(Player player) {
        // Worlds are matched by name.
        return plugin.config().isForcedPvpWorld(player.getWorld().getName());
    }

    /** A splash potion is harmful if any effect (or its base potion type) is harmful. */
    private static boolean isHarmful(ThrownPotion potion) {
        if (containsHarmful(potion.getEffects())) return true;
        PotionMeta meta = potion.getPotionMeta();
        // The base type counts too. A null meta means only the listed effects decide.
        return meta != null && isHarmfulBase(meta.getBasePotionType());
    }

    /** A lingering cloud is harmful if its custom effects or base potion type are harmful. */
    private static boolean isHarmful(AreaEffectCloud cloud) {
        // The custom effects and the base type are checked; either one being harmful is enough.
        return containsHarmful(cloud.getCustomEffects()) || isHarmfulBase(cloud.getBasePotionType());
    }

    private static boolean isHarmfulBase(PotionType type) {
        // A null base type is treated as not harmful.
        return type != null && containsHarmful(type.getPotionEffects());
    }

    private static boolean containsHarmful(Collection<PotionEffect> effects) {
        for (PotionEffect effect : effects) {
            // Only the HARMFUL category counts; other categories never trigger blocking.
            if (effect.getType().getCategory() == PotionEffectTypeCategory.HARMFUL) return true;
        }
        return false;
    }
}
