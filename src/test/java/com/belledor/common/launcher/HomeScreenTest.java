package com.belledor.common.launcher;

import com.belledor.common.R;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class HomeScreenTest extends LauncherTestSupport {
    @Test
    public void startOpensHomeScreenAndGreetsServer() throws Exception {
        launch();
        String bottom = texts(mActivity.findViewById(R.id.launcher_horizontal_menu));
        assertTrue(bottom, bottom.contains("ТВ"));
    }
}
