/*
 * Inflates the home_fragment layout and holds its views: a category grid with six category cards,
 * two storage cards, and the recent-files list with its placeholder. FileManagerHomeFragmentTest
 * shows that either listRecentFiles or noFilesRelative becomes visible once loading ends. It also
 * shows that cardStorage2 stays gone when there is only one storage root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.R;

/** View binding of layout home_fragment. */
public final class HomeFragmentBinding {
    private final View root;
    public final com.velvatra.ui.views.CategoryGridLayout categoryGrid;
    public final android.widget.TextView cardImages;
    public final android.widget.TextView cardDocuments;
    public final android.widget.TextView cardVideos;
    public final android.widget.TextView cardAudio;
    public final android.widget.TextView cardArchives;
    public final android.widget.TextView cardDownloads;
    /**
     * Each storage card has four parallel views. In the tests, storageSpace1 contains " free of "
     * and storagePercent1 shows the used share as a whole percent.
     */
    public final android.widget.LinearLayout cardStorage1;
    public final android.widget.TextView storageName1;
    public final android.widget.TextView storageSpace1;
    public final android.widget.TextView storagePercent1;
    public final android.widget.ProgressBar storageProgress1;
    public final android.widget.LinearLayout cardStorage2;
    public final android.widget.TextView storageName2;
    public final android.widget.TextView storageSpace2;
    public final android.widget.TextView storagePercent2;
    public final android.widget.ProgressBar storageProgress2;
    /**
     * Clicking a row here opens the file, or returns it to the caller when the activity runs as a
     * picker.
     */
    public final androidx.recyclerview.widget.RecyclerView listRecentFiles;
    public final android.widget.TextView noFilesRelative;

    private HomeFragmentBinding(View root) {
        this.root = root;
        categoryGrid = root.findViewById(R.id.category_grid);
        cardImages = root.findViewById(R.id.card_images);
        cardDocuments = root.findViewById(R.id.card_documents);
        cardVideos = root.findViewById(R.id.card_videos);
        cardAudio = root.findViewById(R.id.card_audio);
        cardArchives = root.findViewById(R.id.card_archives);
        cardDownloads = root.findViewById(R.id.card_downloads);
        cardStorage1 = root.findViewById(R.id.card_storage1);
        storageName1 = root.findViewById(R.id.storage_name1);
        storageSpace1 = root.findViewById(R.id.storage_space1);
        storagePercent1 = root.findViewById(R.id.storage_percent1);
        storageProgress1 = root.findViewById(R.id.storage_progress1);
        cardStorage2 = root.findViewById(R.id.card_storage2);
        storageName2 = root.findViewById(R.id.storage_name2);
        storageSpace2 = root.findViewById(R.id.storage_space2);
        storagePercent2 = root.findViewById(R.id.storage_percent2);
        storageProgress2 = root.findViewById(R.id.storage_progress2);
        listRecentFiles = root.findViewById(R.id.list_recent_files);
        noFilesRelative = root.findViewById(R.id.no_files_relative);
    }

    public View getRoot() {
        return root;
    }

    /**
     * With attachToParent true, inflate returns parent instead of the layout root, and getRoot
     * follows that.
     */
    public static HomeFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new HomeFragmentBinding(inflater.inflate(R.layout.home_fragment, parent, attachToParent));
    }
}
