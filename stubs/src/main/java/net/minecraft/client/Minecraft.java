// Stand-in for Minecraft's client (host: Minecraft 1.21.1): a GLFW window with a real OpenGL
// context, the client's view of the sub-levels of the level it joined, payloads received through
// its connection, and the frame: each chunk layer in the game's order with that layer's blend
// state, drawn by Sable's dispatcher.
package net.minecraft.client;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/**
 * Only sub-level views, payload handling and a flat frame are modelled; the game's client also
 * keeps its own client level, fed by packets from the server.
 */
public class Minecraft {
    /** Pixels a block is drawn across. */
    public static final int BLOCK_PIXELS = 8;

    private final long window;
    private final int width, height;
    private final Map<UUID, ClientSubLevel> subLevels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final VanillaSubLevelRenderDispatcher dispatcher = new VanillaSubLevelRenderDispatcher(subLevels::values);
    private final ShaderInstance shader = new ShaderInstance();
    private ServerLevel level;

    public Minecraft(int width, int height, boolean visible) {
        this.width = width;
        this.height = height;
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (no display?)");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, visible ? GLFW.GLFW_TRUE : GLFW.GLFW_FALSE);
        window = GLFW.glfwCreateWindow(width, height, "Minecraft 1.21.1 (stand-in)", 0, 0);
        if (window == 0) throw new IllegalStateException("No OpenGL window");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    /** Connects to the integrated server as a player; the returned player's payloads reach this client. */
    public ServerPlayer join(MinecraftServer server, String name, int permissionLevel) {
        level = server.overworld();
        return server.addPlayer(name, permissionLevel, new Connection(this::receive));
    }

    public void disconnect() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        level = null;
        subLevels.clear();
    }

    /** Runs queued work, refreshes the view of the sub-levels, then posts ClientTickEvent.Post. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (level != null) {
            // The views are copied straight from the server's level every tick, with no network
            // sync. The game's client learns the world only from packets the server sends.
            List<ServerSubLevel> live = SubLevelContainer.getContainer(level).getAllSubLevels();
            subLevels.keySet().retainAll(live.stream().map(ServerSubLevel::getUniqueId).toList());
            for (ServerSubLevel sub : live) {
                ClientSubLevel view = subLevels.computeIfAbsent(sub.getUniqueId(), ClientSubLevel::new);
                view.setName(sub.getName());
                view.logicalPose().set(sub.logicalPose());
                view.getBlocks().clear();
                view.getBlocks().putAll(sub.getBlocks());
            }
        }
        // Only the Post phase is posted. NeoForge also posts ClientTickEvent.Pre at the start of
        // each client tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Draws one frame centred on the camera into the back buffer (read it back before swapBuffers). */
    public void render(double camX, double camY, double camZ) {
        GL11.glViewport(0, 0, width, height);
        GL11.glClearColor(0f, 0f, 0f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        float halfW = width / 2f / BLOCK_PIXELS, halfH = height / 2f / BLOCK_PIXELS;
        // The projection is orthographic, at BLOCK_PIXELS pixels a block, and is folded into the
        // model-view matrix. The game instead draws through a perspective camera with a separate
        // projection matrix.
        Matrix4f modelView = new Matrix4f().ortho(-halfW, halfW, -halfH, halfH, -1000f, 1000f);
        for (RenderType layer : List.of(RenderType.solid(), RenderType.cutoutMipped(), RenderType.cutout(),
                RenderType.translucent(), RenderType.tripwire())) {
            layer.setupRenderState();
            dispatcher.renderSectionLayer(layer, shader, modelView, camX, camY, camZ);
        }
    }

    public void swapBuffers() {
        GLFW.glfwSwapBuffers(window);
        GLFW.glfwPollEvents();
    }

    public boolean shouldClose() {
        return GLFW.glfwWindowShouldClose(window);
    }

    private void receive(ResourceLocation id, byte[] bytes) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.registration(id);
        if (registration != null) handle(registration, bytes);
    }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> void handle(PayloadRegistrar.Registration<T> registration, byte[] bytes) {
        T payload = ((StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec()).decode(new RegistryFriendlyByteBuf(bytes));
        registration.handler().handle(payload, task -> CompletableFuture.runAsync(task, tasks::add));
    }
}
