/*
 * Mixes into the sub-level plot so that block changes on a structure are passed to FadeManager
 * with the owning sub-level, except changes made while the plot is reading its saved tag. A
 * per-plot flag, raised at the start of load and lowered when load returns, tells these two cases
 * apart.
 */
package com.evbetor.mixin;

import com.evbetor.fade.FadeManager;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevelPlot.class)
public abstract class ServerLevelPlotMixin {

    @Unique
    private boolean evbetor$loadingFromDisk;

    @Inject(method = "load", at = @At("HEAD"))
    private void evbetor$beforeLoad(final CompoundTag tag, final CallbackInfo ci) {
        this.evbetor$loadingFromDisk = true;
    }

    @Inject(method = "load", at = @At("RETURN"))
    private void evbetor$afterLoad(final CompoundTag tag, final CallbackInfo ci) {
        this.evbetor$loadingFromDisk = false;
    }

    /**
     * 结构上的方块发生变化时通知淡化管理器；从磁盘加载期间的方块变化不计入。
     */
    @Inject(method = "onBlockChange", at = @At("TAIL"))
    private void evbetor$onBlockChange(final BlockPos pos, final BlockState state, final CallbackInfo ci) {
        // Block changes that happen while the plot is being rebuilt from its tag are not reported.
        if (this.evbetor$loadingFromDisk) {
            return;
        }
        // The cast through Object is the usual mixin idiom for calling the target class's methods
        // from inside the mixin.
        final ServerSubLevel subLevel = ((ServerLevelPlot) (Object) this).getSubLevel();
        // 通知管理器该结构发生了方块变化
        FadeManager.onBlockChanged(subLevel);
    }
}
