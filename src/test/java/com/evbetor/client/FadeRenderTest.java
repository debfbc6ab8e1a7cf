/*
 * Draws sub-levels in the shared hidden client window and reads back single pixels to measure how
 * they blend. Fade alpha is fed straight into ClientFadeCache.update, not reached through server
 * ticks, so each frame shows an exact value. The first test checks half alpha across frames, the
 * effect of FINAL_ALPHA, and the transparency switch. The second checks that render-path reports
 * appear only while the debug switch is on. Shared client config values are set back after each
 * change.
 */
package com.evbetor.client;

import static com.evbetor.TestHost.box;
import static com.evbetor.TestHost.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbetor.EvbeTorClientConfig;
import com.evbetor.TestHost;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** Draws sub-levels in the hidden 256x128 window, camera at the origin: block (x, y) covers pixels from (128 + 8x, 64 + 8y). */
class FadeRenderTest {
    /**
     * Pure red, so a fully opaque block reads 255 in the red channel.
     */
    private static final BlockState RED = new BlockState("red_wool", 0xFF0000, "solid");

    /**
     * JUnit makes a new instance for each test, so every test gets the one shared window with an
     * emptied fade cache.
     */
    private final Minecraft client = TestHost.client();

    private MinecraftServer world(String name) {
        MinecraftServer server = TestHost.newServer(name);
        // The viewer stands at (0, 100, -20), the camera position the pixel mapping in the class
        // comment assumes.
        client.join(server, "Viewer", 0).setPos(0, 100, -20);
        return server;
    }

    /** Red of the block at (x, y) after drawing one frame. */
    private int redAfterFrame(int x, int y) {
        client.render(0, 0, 0);
        ByteBuffer pixel = BufferUtils.createByteBuffer(4);
        // The +4 samples the middle of the block's 8-pixel square. For example, block (4, 0) is
        // read at pixel (164, 68).
        GL11.glReadPixels(128 + 8 * x + 4, 64 + 8 * y + 4, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixel);
        // The pixel is read before swapping, so it comes from the frame just drawn.
        client.swapBuffers();
        // The mask turns Java's signed byte into 0..255.
        return pixel.get(0) & 0xFF;
    }

    @Test
    void fadingSubLevelsAreDrawnOnceAFrameWithConstantAlpha() {
        MinecraftServer server = world("render");
        ServerSubLevel wide = box(server, 0, 0, 2, RED);
        ServerSubLevel single = box(server, 4, 0, 1, RED);
        // One tick lets the joined client receive both sub-levels before the first frame.
        tick(server, 1);
        assertEquals(255, redAfterFrame(0, 0));

        ClientFadeCache.update(wide.getUniqueId(), 0.5f);
        ClientFadeCache.update(single.getUniqueId(), 0.5f);
        redAfterFrame(0, 0);
        for (int frame = 0; frame < 2; frame++) {
            // Half alpha gives about half of 255, within 2. It is checked on two frames and on
            // both sub-levels, so the alpha holds steady and is applied to each sub-level.
            assertEquals(128, redAfterFrame(0, 0), 2);
            assertEquals(128, redAfterFrame(4, 0), 2);
        }
        EvbeTorClientConfig.FINAL_ALPHA.set(0.5);
        // A FINAL_ALPHA of 0.5 lifts the same half-faded block to about three quarters of 255.
        assertEquals(191, redAfterFrame(0, 0), 2);
        EvbeTorClientConfig.FINAL_ALPHA.set(0.0);
        EvbeTorClientConfig.ENABLE_TRANSPARENCY.set(false);
        // With transparency off, the block draws fully opaque even though the cache still holds
        // 0.5.
        assertEquals(255, redAfterFrame(0, 0));
        EvbeTorClientConfig.ENABLE_TRANSPARENCY.set(true);

        client.disconnect();
        // Disconnecting empties the client fade cache.
        assertFalse(ClientFadeCache.isAnyFading());
    }

    @Test
    void renderPathReportComesEveryFiveSecondsOnlyWhileSwitchedOn() throws Exception {
        MinecraftServer server = world("report");
        ServerSubLevel sub = box(server, 0, 0, 2, RED);
        tick(server, 1);
        ClientFadeCache.update(sub.getUniqueId(), 0.5f);
        EvbeTorClientConfig.DEBUG_LOG_RENDER_PATHS.set(true);
        String log = TestHost.captureLog(() -> redAfterFrame(0, 0));
        EvbeTorClientConfig.DEBUG_LOG_RENDER_PATHS.set(false);
        // Over 5.1 seconds of frames with the switch off, no report line may appear.
        long until = System.currentTimeMillis() + 5_100;
        while (System.currentTimeMillis() < until) {
            log += TestHost.captureLog(() -> redAfterFrame(0, 0));
            Thread.sleep(100);
        }
        assertFalse(log.contains("渲染诊断"), log);
        EvbeTorClientConfig.DEBUG_LOG_RENDER_PATHS.set(true);
        log = TestHost.captureLog(() -> redAfterFrame(0, 0));
        EvbeTorClientConfig.DEBUG_LOG_RENDER_PATHS.set(false);
        // The frame drawn with the switch back on prints the report, including a line that maps
        // this sub-level's id to its path.
        assertTrue(log.contains("[evbetor] 渲染诊断（最近 5 秒") && log.contains(sub.getUniqueId() + " -> "), log);
    }
}
