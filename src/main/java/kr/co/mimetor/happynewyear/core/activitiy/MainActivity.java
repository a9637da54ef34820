package kr.co.mimetor.happynewyear.core.activitiy;

/**
 * The launcher activity: the manifest, the badge broadcast and push notifications name it.
 */
public class MainActivity extends SmartAppActivity {
}
