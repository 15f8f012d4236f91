/*
 * Shows a list of five built-in typefaces, each row drawn in its own face, and on a tap stores the
 * chosen typeface on the editor's view and returns RESULT_OK.
 */
package bradezo.bouquet.builder;

import android.app.ListActivity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the fonts of the device, each in its own face. A tap gives the font to the editor, whose
 * selected text takes it on the next draw.
 */
public class choose_font extends ListActivity {

    /**
     * names and faces are parallel arrays: a row's position indexes both, so they must keep the
     * same length and order.
     */
    private static final String[] names = { "Default", "Bold", "Sans serif", "Serif", "Monospace" };
    private static final Typeface[] faces = { Typeface.DEFAULT, Typeface.DEFAULT_BOLD,
            Typeface.SANS_SERIF, Typeface.SERIF, Typeface.MONOSPACE };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The face is set on every call, including recycled rows, so a reused row never
                // keeps the previous row's font.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setTypeface(faces[position]);
                return row;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Without an editor view the choice is dropped but the list still closes.
        // Piece.updateTextLayout reads this field on its next layout.
        if (Main.puzzleView != null) {
            Main.puzzleView.typeface = faces[position];
        }
        setResult(RESULT_OK);
        finish();
    }
}
