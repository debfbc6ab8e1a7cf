// Stand-in for Minecraft's BlockState (host: Minecraft 1.21.1): a block with the colour it is drawn
// in and the chunk layer it is drawn on ("solid", "cutout", "translucent", ...).
package net.minecraft.world.level.block.state;

public record BlockState(String name, int rgb, String layer) {
    public static final BlockState AIR = new BlockState("air", 0, "solid");

    public boolean isAir() {
        return this.equals(AIR);
    }
}
