/*
 * Inflates the common_dialog layout and keeps its title, its message and its two buttons. The
 * private constructor makes inflate the only way to build one.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velvatra.R;

/** View binding of layout common_dialog. */
public final class CommonDialogBinding {
    private final View root;
    public final TextView commonDialogTitle;
    public final TextView txtMessage;
    public final Button btnYes;
    public final Button btnNo;

    private CommonDialogBinding(View root) {
        this.root = root;
        commonDialogTitle = root.findViewById(R.id.common_dialog_title);
        txtMessage = root.findViewById(R.id.txt_message);
        btnYes = root.findViewById(R.id.btn_yes);
        btnNo = root.findViewById(R.id.btn_no);
    }

    public View getRoot() {
        return root;
    }

    /**
     * With attachToParent false, parent only supplies the layout params for the root. With true,
     * inflate returns parent itself, so getRoot is the parent and the ids are searched across all
     * of it.
     */
    public static CommonDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new CommonDialogBinding(inflater.inflate(R.layout.common_dialog, parent, attachToParent));
    }
}
