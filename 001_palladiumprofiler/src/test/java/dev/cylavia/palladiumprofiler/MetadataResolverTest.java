/*
 * Checks how MetadataResolver.resolve turns a registered animation callback into CallbackMetadata.
 * The first test runs a real client script through ScriptManager, so the callback has a Rhino
 * function behind it. The second passes a plain Java lambda instead. Both tests scan the temporary
 * game folder with SourceIndex.scan and never create its mods directory, so the only owner a
 * script can be given is the instance kubejs directory.
 */
package dev.cylavia.palladiumprofiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.latvian.mods.kubejs.script.ScriptManager;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;
import net.threetag.palladium.client.model.animation.PalladiumAnimation;
import net.threetag.palladium.client.model.animation.PalladiumAnimationRegistry;
import net.threetag.palladium.compat.kubejs.RegisterAnimationsEventJS;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetadataResolverTest {
    @Test
    void aRhinoFunctionGivesItsNameSourceLineAndBytecodeHash(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("kubejs/client_scripts"));
        Files.writeString(game.resolve("kubejs/client_scripts/a.js"),
                "\n\nfunction wave(builder) {\n  builder.set('head', 1);\n}\nevent.registerForPower('testpack:wave', 'testpack:wings', wave);\n");
        // Points FMLPaths at the temporary folder before the scripts run, so the script written
        // above is the one that gets loaded.
        FMLPaths.loadAbsolutePaths(game);
        // A one-element array lets the anonymous registry hand the animation back, since a local
        // captured by an inner class must be effectively final.
        PalladiumAnimation[] registered = new PalladiumAnimation[1];
        ScriptManager.runClientScripts(new RegisterAnimationsEventJS(new PalladiumAnimationRegistry() {
            @Override
            public void registerAnimation(ResourceLocation id, PalladiumAnimation animation) {
                registered[0] = animation;
            }
        }));
        // Registration index 4 is passed straight through, as the registrationIndex assertion
        // shows.
        CallbackMetadata metadata = MetadataResolver.resolve(4, new ResourceLocation("testpack", "wave"), registered[0], SourceIndex.scan(game, game.resolve("mods")));

        assertEquals("wave", metadata.functionName());
        assertEquals("dev.latvian.mods.rhino.InterpretedFunction", metadata.rhinoFunctionClass());
        assertEquals("kubejs/client_scripts/a.js", metadata.sourceName());
        assertEquals(3, metadata.sourceLine());
        // Only a nonzero hash is required, because the exact value depends on the compiled
        // bytecode.
        assertNotEquals(0, metadata.bytecodeHash());
        assertEquals("<instance kubejs directory>", metadata.jarName());
        assertEquals("testpack", metadata.namespace());
        assertEquals("testpack:wings", metadata.powerId());
        assertEquals(4, metadata.registrationIndex());
        assertTrue(metadata.callbackIdentity().startsWith(metadata.callbackClass() + "@") && metadata.callbackClass().contains("Proxy"));
    }

    @Test
    void aCallbackWithoutRhinoBehindItStaysUnresolved(@TempDir Path game) {
        // A plain lambda has no Rhino function behind it, so every source-derived field must fall
        // back.
        RegisterAnimationsEventJS.Animate animate = builder -> builder.set("head", 1.0F);
        CallbackMetadata metadata = MetadataResolver.resolve(0, new ResourceLocation("testpack", "plain"),
                new RegisterAnimationsEventJS.AnimationImpl(animate, null), SourceIndex.scan(game, game.resolve("mods")));

        // Unresolved fields become empty strings, line -1, hash 0 and jar "<unknown>". The
        // namespace still comes from the ResourceLocation, and callbackClass is the lambda's
        // runtime class.
        assertEquals("", metadata.functionName());
        assertEquals("", metadata.sourceName());
        assertEquals(-1, metadata.sourceLine());
        assertEquals(0, metadata.bytecodeHash());
        assertEquals("<unknown>", metadata.jarName());
        assertEquals("testpack", metadata.namespace());
        assertEquals("", metadata.powerId());
        assertEquals(animate.getClass().getName(), metadata.callbackClass());
    }
}
