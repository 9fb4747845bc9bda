/*
 * Lays out labelled settings in two columns, a right-aligned label and a control stretched across
 * the rest of the row. addSetting is overloaded so checkboxes get a smaller box and sliders get a
 * shared style, a touch stop and a label showing the slider's whole-number value. Sizes follow
 * HUD.BUTTON_SIZE times screen density.
 */
package com.melvitro.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

public class SettingsTable extends Table {

    private int buttonSize, pad;

    private Slider.SliderStyle sliderStyle;
    private InputListener stopScrolling;

    public SettingsTable(Skin skin) {
        super(skin);
        buttonSize = (int) (HUD.BUTTON_SIZE * Gdx.graphics.getDensity());
        // Gap between label and control, a third of the button size, e.g. 16 px for 50 at density
        // 1.
        pad = buttonSize / 3;
    }

    private void addSettingDefault(String label, Actor actor) {
        add(new Label(label, getSkin())).right().spaceRight(pad);
        add(actor).height(buttonSize).expandX().fillX().row();
    }

    public void addSetting(String label, Actor actor) {
        addSettingDefault(label, actor);
    }

    public void addSetting(String label, CheckBox checkbox) {
        addSettingDefault(label, checkbox);
        // The first cell of a CheckBox holds its box image; it is sized to three quarters of a
        // row, e.g. 37.5 px.
        checkbox.getCells().get(0).size(buttonSize * .75f);
    }

    public void addSetting(String label, final Slider slider) {

        // Style and listener are built on the first slider and shared by all later ones.
        if (sliderStyle == null || stopScrolling == null)
            initSliderUtils();

        slider.setStyle(sliderStyle);
        slider.addListener(stopScrolling);

        final Skin skin = getSkin();
        Table auxLabelTable = new Table(skin);
        auxLabelTable.add(new Label(label, skin));
        // Shows "..." until the slider's first change, then the value.
        final Label dynamicLabel = new Label("...", skin);
        auxLabelTable.add(dynamicLabel);
        add(auxLabelTable).right().spaceRight(pad);
        add(slider).height(buttonSize).expandX().fillX().row();

        slider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Truncated to int, so 65.0 reads 65.
                final int value = (int) slider.getValue();
                dynamicLabel.setText(String.valueOf(value));
            }
        });
    }

    private void initSliderUtils() {
        Skin skin = getSkin();
        sliderStyle = new Slider.SliderStyle(skin.getDrawable("default-slider"), skin.getDrawable("default-slider-knob"));
        sliderStyle.knob.setMinWidth(10 * Gdx.graphics.getDensity());
        // Knob at least half a row tall and bar a fifth, e.g. 25 and 10 px at density 1.
        sliderStyle.knob.setMinHeight(buttonSize/2);
        sliderStyle.background.setMinHeight(buttonSize/5);

        // Stopping the touch on the slider keeps it from bubbling up to parents such as the
        // ScrollPane that HUD wraps around this table; returning false leaves the touch unclaimed
        // by this listener.
        stopScrolling = new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Stops the scroll.
                event.stop();
                return false;
            }
        };
    }
}
