// Stand-in for the entities a Paper server hands to listeners: each holds only what a listener asks of it.
package standin;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;

public final class Things {
    private Things() {
    }

    public record Arrow(ProjectileSource getShooter) implements Projectile {
    }

    public record SplashPotion(ProjectileSource getShooter, Collection<PotionEffect> getEffects, PotionType base)
            implements ThrownPotion {
        @Override
        public PotionMeta getPotionMeta() {
            // This stub's meta carries only the base potion type, while on a Paper server this
            // method returns the thrown item's full potion meta.
            return () -> base;
        }
    }

    public record Tnt(Entity getSource) implements TNTPrimed {
    }

    public record Cloud(ProjectileSource getSource, List<PotionEffect> getCustomEffects, PotionType getBasePotionType)
            implements AreaEffectCloud {
    }

    public record Pet(AnimalTamer getOwner) implements Tameable {
    }
}
