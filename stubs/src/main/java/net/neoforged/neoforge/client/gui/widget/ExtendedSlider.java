/*
 * A slider that keeps its position in value as a fraction from 0 to 1, maps it linearly onto
 * minValue..maxValue, snaps it to multiples of stepSize and shows prefix, the value rounded half
 * up to precision decimals, then suffix.
 */
package net.neoforged.neoforge.client.gui.widget;

// Stand-in for NeoForge's ExtendedSlider, written for this project from the way the mod calls it.

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/** A slider over minValue..maxValue in steps of stepSize, showing prefix, value and suffix. */
public class ExtendedSlider extends AbstractSliderButton {
    protected final Component prefix;
    protected final Component suffix;
    protected final double minValue;
    protected final double maxValue;
    protected final double stepSize;
    protected final int precision;
    protected final boolean drawString;

    public ExtendedSlider(int x, int y, int width, int height, Component prefix, Component suffix, double minValue,
            double maxValue, double currentValue, double stepSize, int precision, boolean drawString) {
        super(x, y, width, height, Component.empty(), 0);
        this.prefix = prefix;
        this.suffix = suffix;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepSize = Math.abs(stepSize);
        this.precision = precision;
        this.drawString = drawString;
        this.value = snap((currentValue - minValue) / (maxValue - minValue));
        updateMessage();
    }

    public double getValue() { return value * (maxValue - minValue) + minValue; }

    private String getValueString() {
        return BigDecimal.valueOf(getValue()).setScale(precision, RoundingMode.HALF_UP).toPlainString();
    }

    /** Sets the value in the slider's own units, without calling applyValue. */
    public void setValue(double value) {
        this.value = snap((value - minValue) / (maxValue - minValue));
        updateMessage();
    }

    @Override
    protected double snap(double fraction) {
        if (stepSize <= 0) return Math.clamp(fraction, 0.0, 1.0);
        double stepped = Math.round((fraction * (maxValue - minValue)) / stepSize) * stepSize;
        return Math.clamp(stepped / (maxValue - minValue), 0.0, 1.0);
    }

    /** The arrow keys move one step. */
    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (stepSize <= 0 || (key != 263 && key != 262)) return super.keyPressed(key, scan, modifiers);
        moveTo(value + (key == 263 ? -stepSize : stepSize) / (maxValue - minValue));
        return true;
    }

    @Override
    protected void updateMessage() {
        setMessage(drawString ? Component.literal(prefix.getString() + getValueString() + suffix.getString()) : Component.empty());
    }

    @Override
    protected void applyValue() {}
}
