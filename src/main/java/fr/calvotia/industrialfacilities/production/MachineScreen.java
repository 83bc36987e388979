/*
 * Draws the machine GUI on the client: a paged strip of recipe icons, the menu's slots, ghost
 * materials for the chosen recipe, a progress bar and an energy line, all read from the menu's
 * synced status values. Clicking a recipe icon sends its index to the server as a menu button
 * click, where MachineMenu.clickMenuButton resolves it. The screen never changes the selection
 * itself; a new choice appears only once status slot 0 syncs back. The page field lives only in
 * the screen and starts on the page that holds the current selection.
 */
package fr.calvotia.industrialfacilities.production;

import fr.calvotia.industrialfacilities.access.client.TerminalGui;
import fr.calvotia.industrialfacilities.fabricator.FabricatorRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class MachineScreen extends AbstractContainerScreen<MachineMenu> {
    /**
     * Nine recipe icons per page, 18 px apart, in a row 33 px below the top.
     */
    private static final int PAGE_SIZE = 9, RECIPE_Y = 33; private int page; private Button prev, next;
    @SubscribeEvent public static void register(RegisterMenuScreensEvent e) { e.register(ProductionContent.menu, MachineScreen::new); }

    MachineScreen(MachineMenu menu, Inventory inv, Component title) { super(menu,inv,title); imageWidth=224; imageHeight=192; titleLabelX=14; titleLabelY=9; inventoryLabelX=31; inventoryLabelY=99; }
    /**
     * The first page shown holds the current selection: selection 13 opens page 1. The arrow
     * buttons only change the page; renderBg turns them off at the ends.
     */
    @Override protected void init() { super.init(); page=menu.status.get(0)/PAGE_SIZE; prev=addRenderableWidget(TerminalGui.button(leftPos+8,topPos+RECIPE_Y-1,17,18,Component.literal("‹"),b->page--)); next=addRenderableWidget(TerminalGui.button(leftPos+199,topPos+RECIPE_Y-1,17,18,Component.literal("›"),b->page++)); }
    @Override protected void renderLabels(GuiGraphics g,int mx,int my) { g.drawString(font,title,titleLabelX,titleLabelY,0xffffff,false); g.drawString(font,playerInventoryTitle,inventoryLabelX,inventoryLabelY,TerminalGui.MUTED,false); }

    @Override protected void renderBg(GuiGraphics g,float partial,int mx,int my) {
        // Next is active only if a later entry exists: with 10 choices, page 0 checks 9<10
        // (active) and page 1 checks 18<10 (inactive).
        int x=leftPos,y=topPos; TerminalGui.panel(g,x,y,imageWidth,imageHeight,0xff745f38); prev.active=page>0; next.active=(page+1)*PAGE_SIZE<menu.choices.size();
        int chosen=menu.status.get(0);
        for (int i=0;i<PAGE_SIZE && page*PAGE_SIZE+i<menu.choices.size();i++) {
            // The selected recipe gets a cyan outline one pixel outside its slot.
            int index=page*PAGE_SIZE+i, left=x+32+i*18; TerminalGui.slot(g,left,y+RECIPE_Y); if (index==chosen) g.renderOutline(left-1,y+RECIPE_Y-1,18,18,0xff7bd3db);
            g.renderItem(menu.choices.get(index).value().specification().output(),left,y+RECIPE_Y);
        }
        for (var slot:menu.slots) TerminalGui.slot(g,x+slot.x,y+slot.y);
        // This range check skips the details when the synced selection is not a valid index.
        if (chosen>=0 && chosen<menu.choices.size()) {
            FabricatorRecipe r=menu.choices.get(chosen).value().specification();
            g.drawString(font,font.plainSubstrByWidth(r.output().getHoverName().getString(),201),x+10,y+54,0xffdde3e6,false);
            // Each material whose matching input slot is empty is drawn as a dimmed ghost at that
            // slot's position, x 34+19*i, with its count.
            for (int i=0;i<r.materials().size();i++) {FabricatorRecipe.Material m=r.materials().get(i); if (!menu.slots.get(i).hasItem()) {int left=x+34+i*19; ItemStack ghost=new ItemStack(m.item(),m.count()); g.renderItem(ghost,left,y+67); g.renderItemDecorations(font,ghost,left,y+67); g.fill(left,y+67,left+16,y+83,0x6611171b);}}
        }
        // Progress is scaled to 67 px with integer division: progress 50 of duration 100 gives 33.
        int bar=menu.status.get(1)*67/menu.station.duration;
        // Stations with a duration of 1 or less show an arrow instead of a bar.
        if (menu.station.duration>1) {g.fill(x+99,y+72,x+166,y+78,0xff11171b); g.fill(x+99,y+72,x+99+bar,y+78,0xff7bd3db);}
        else g.drawCenteredString(font,"→",x+131,y+70,TerminalGui.MUTED);
        // Only stations with a positive rate show energy; a multiblock whose formed flag is 0
        // shows the incomplete text instead.
        if (menu.station.rate>0) {
            Component text=menu.station.multiblock() && menu.status.get(2)==0 ? tr("incomplete") : Component.literal(String.format(Locale.ROOT,"%,d FE  ·  %,d FE/t",menu.energy(),menu.station.rate));
            g.drawString(font,text,x+10,y+88,TerminalGui.MUTED,false);
        }
    }

    private static Component tr(String key) { return Component.translatable("production.industrial_facilities."+key); }
    /**
     * Maps the mouse to a choice index on the current page, or -1 outside the 162 by 17 px strip.
     * Being 40 px into the strip on page 1 gives 9+40/18 = 11. Callers still check the index
     * against the list size.
     */
    private int hoveredChoice(double mx,double my) { int x=(int)mx-leftPos-32, y=(int)my-topPos-RECIPE_Y; return x>=0 && x<PAGE_SIZE*18 && y>=0 && y<17 ? page*PAGE_SIZE+x/18 : -1; }
    /**
     * Only a left click on an existing icon sends the index to the server; all other clicks fall
     * through to normal slot handling.
     */
    @Override public boolean mouseClicked(double mx,double my,int button) { int index=hoveredChoice(mx,my); if (button==0 && index>=0 && index<menu.choices.size()) {minecraft.gameMode.handleInventoryButtonClick(menu.containerId,index); return true;} return super.mouseClicked(mx,my,button); }

    /**
     * Tooltip priority is the hovered recipe (output, then each material with its count), then the
     * multiblock status line, which lists the shell requirements for the station's height, hatches
     * and power, and otherwise the normal slot tooltip.
     */
    @Override public void render(GuiGraphics g,int mx,int my,float partial) { super.render(g,mx,my,partial); int index=hoveredChoice(mx,my); if (index>=0 && index<menu.choices.size()) {FabricatorRecipe r=menu.choices.get(index).value().specification(); java.util.ArrayList<Component> lines=new java.util.ArrayList<>(); lines.add(Component.literal(r.output().getCount()+" × ").append(r.output().getHoverName())); for (FabricatorRecipe.Material m:r.materials()) lines.add(Component.literal(m.count()+" × ").append(m.item().getDescription())); g.renderComponentTooltip(font,lines,mx,my);} else if (menu.station.multiblock() && mx>=leftPos+8 && mx<=leftPos+215 && my>=topPos+86 && my<=topPos+98) g.renderComponentTooltip(font,List.of(tr("shell_"+menu.station.height),tr("shell_hatches"),tr(menu.station==Station.ARC?"arc_shell_power":"shell_power")),mx,my); else renderTooltip(g,mx,my); }
}
