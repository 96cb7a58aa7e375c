package nl.zendelia.client.mixin;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import nl.zendelia.client.cctv.CctvReplay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Renders the actors of a CCTV replay along with the level's own entities. */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {

    /** The replay's actors at the playhead; there are none while no replay runs. */
    @ModifyReturnValue(method = "entitiesForRendering", at = @At("RETURN"))
    private Iterable<Entity> smartphone$replayActors(Iterable<Entity> entities) {
        // The iterable is built lazily, so each pass reads the replay's actors afresh; the level's
        // own entities come first.
        return () -> Stream.concat(StreamSupport.stream(entities.spliterator(), false),
                StreamSupport.stream(CctvReplay.entities().spliterator(), false)).iterator();
    }
}
