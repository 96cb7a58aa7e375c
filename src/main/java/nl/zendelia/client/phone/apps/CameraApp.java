package nl.zendelia.client.phone.apps;

import java.util.function.Supplier;

import net.minecraft.client.gui.layouts.LinearLayout;

import nl.zendelia.client.CameraMode;
import nl.zendelia.client.phone.PhoneApp;

/** The camera app is a trigger, not a screen: building it enters camera mode. */
public class CameraApp extends PhoneApp {

    @Override
    public Supplier<PhoneApp> reopener() {
        return null;
    }


    @Override
    public String id() {
        return "camera";
    }

    @Override
    protected boolean transparent() {
        return true;
    }

    @Override
    protected void build(LinearLayout col) {
        // Camera mode starts after layout on the client thread, so the phone screen is already
        // finished being built.
        phone.afterLayout(() -> mc.execute(CameraMode::enter));
    }
}
