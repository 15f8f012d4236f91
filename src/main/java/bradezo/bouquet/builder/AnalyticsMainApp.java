/*
 * Builds, once at app start, the drawable id lists of the three picker categories from resources
 * named with a numbered prefix, and publishes them in static fields that the rest of the app
 * reads.
 */
package bradezo.bouquet.builder;

import android.app.Application;

import java.util.ArrayList;

/**
 * Holds the drawable ids of each picker category: the ids counted for the lock list, the grid
 * cells and the pieces. With the current art all three lists of a category are the same drawables.
 */
public class AnalyticsMainApp extends Application {

    public static ArrayList<Integer> flowerIds, flowerDrawables, flowerImageIds;
    public static ArrayList<Integer> leafIds, leafDrawables, leafImageIds;
    public static ArrayList<Integer> otherIds, otherDrawables, otherImageIds;

    @Override
    public void onCreate() {
        super.onCreate();
        // Chained assignment makes all three fields of a category refer to one list object, so a
        // change made through any of them shows in the other two.
        flowerIds = flowerDrawables = flowerImageIds = drawables("flower");
        leafIds = leafDrawables = leafImageIds = drawables("leaf");
        otherIds = otherDrawables = otherImageIds = drawables("other");
    }

    // The drawables named prefix1, prefix2, ... up to the first one missing.
    private ArrayList<Integer> drawables(String prefix) {
        ArrayList<Integer> ids = new ArrayList<>();
        int id;
        // Lookup stops at the first gap in the numbering, since getIdentifier gives 0 for an
        // unknown name; a flower5 after a missing flower4 is never loaded.
        while ((id = getResources().getIdentifier(prefix + (ids.size() + 1), "drawable",
                getPackageName())) != 0) {
            ids.add(id);
        }
        return ids;
    }
}
