package com.baidu.frontia;

import android.app.Application;

/**
 * Stand-in for the push SDK's Application base class, which no registry serves. The SDK needs
 * nothing set up here: the stand-in PushManager works from the context that it is given.
 */
public class FrontiaApplication extends Application {
}
