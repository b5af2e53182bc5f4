/*
 * J25: the Viewpoint functions, which reach that mod's classes by reflection.
 */
package garsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import viewpoint.SceneDrawer;
import viewpoint.core.View;
import viewpoint.input.Look;
import viewpoint.platform.BuildPin;
import viewpoint.platform.Graphics;
import viewpoint.platform.LiveSettings;
import viewpoint.upscale.FrameGeneration;

/**
 * The tests set static fields of the Viewpoint classes directly and read the results back through
 * the GarsaTec_ Lua functions.
 */
class ViewpointTest {

    @Test
    void offFollowsTheBuildCheckAndTheFailure() throws Exception {
        try {
            // Each cause is checked on its own: first neither, then a failed drawer, then a failed
            // build check. Both fields are restored in finally.
            assertEquals(false, Harness.call("GarsaTec_viewpointOff"));
            SceneDrawer.failed = true;
            assertEquals(true, Harness.call("GarsaTec_viewpointOff"));
            SceneDrawer.failed = false;
            BuildPin.ok = false;
            assertEquals(true, Harness.call("GarsaTec_viewpointOff"));
        } finally {
            BuildPin.ok = true;
            SceneDrawer.failed = false;
        }
    }

    @Test
    void yawAndFieldOfViewInDegreesWhileEnabled() throws Exception {
        // The angles are set in radians and come back in degrees, so π/2 gives 90 and the 70°
        // field of view gives 70. Both functions give null while View.enabled is false.
        Look.yaw = (float) (Math.PI / 2);
        View.frameFovY = (float) Math.toRadians(70);
        View.enabled = false;
        assertNull(Harness.call("GarsaTec_viewYaw"));
        assertNull(Harness.call("GarsaTec_viewFov"));
        View.enabled = true;
        assertEquals(90.0, (Double) Harness.call("GarsaTec_viewYaw"), 1e-3);
        assertEquals(70.0, (Double) Harness.call("GarsaTec_viewFov"), 1e-3);
    }

    @Test
    void settingsPassOnlyAllowedKeys() throws Exception {
        assertEquals(true, Harness.call("GarsaTec_viewpointSetting", "lod.distance", "3"));
        assertEquals("3", LiveSettings.VALUES.get("lod.distance"));
        // The third-person keys are refused by the general setting call, which leaves them unset;
        // they are set only through GarsaTec_viewpointThird, which stores its booleans as the
        // strings true and false.
        assertEquals(false, Harness.call("GarsaTec_viewpointSetting", "camera.thirdPersonSeated", "true"));
        assertFalse(LiveSettings.VALUES.containsKey("camera.thirdPersonSeated"));
        assertEquals(true, Harness.call("GarsaTec_viewpointThird", true, true));
        assertEquals("true", LiveSettings.VALUES.get("camera.thirdPersonSeated"));
        assertEquals(true, Harness.call("GarsaTec_viewpointThird", false, false));
        assertEquals("false", LiveSettings.VALUES.get("camera.thirdPersonOnFoot"));
    }

    @Test
    void frameGenerationIsTheToggleUnlessUnavailable() throws Exception {
        Graphics.FRAME_GENERATION.value = true;
        // With FRAME_GENERATION on and no reason given, the toggle's value comes back; any whyNot
        // text makes the result null, and whyNot is cleared in finally.
        assertEquals(true, Harness.call("GarsaTec_frameGen"));
        FrameGeneration.whyNot = "no support";
        try {
            assertNull(Harness.call("GarsaTec_frameGen"));
        } finally {
            FrameGeneration.whyNot = null;
        }
    }
}
