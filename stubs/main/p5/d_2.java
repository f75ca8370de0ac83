// Stand-in for the Flutter asset loader: an asset's key among the APK's assets.
package p5;

public final class d_2 {
    public String b(String asset) {
        return "flutter_assets/" + asset;
    }
}
