/*
 * Binds a list of firmware entries to list rows and forwards a row click to the registered
 * ItemClickListener. Each row shows a done or download icon according to the entry's downloaded
 * flag, along with its label, description and size text. The adapter keeps the list it was given,
 * so changes to that list show once the view refreshes.
 */
package app.firmware.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources2.AppLayouts;
import app.resources2.DrawableIds;
import app.resources2.ViewIds;

import java.util.List;

public class FirmwareFileAdapter extends BaseAdapter {
    private ItemClickListener clickListener;
    private List<FirmwareFile> items;

    FirmwareFileAdapter(List<FirmwareFile> items) {
        this.items = items;
    }

    void setClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids can't tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, so the recycled view passed in is not reused.
        if (inflater != null) {
            view = inflater.inflate(AppLayouts.list_download_file_element_layout, null);
        }
        FirmwareFile item = items.get(i);

        ImageView img = view.findViewById(ViewIds.ivDownloadFileImage);
        img.setImageResource(
                item.isDownloaded() ? DrawableIds.ic_done : DrawableIds.ic_file_download
        );

        TextView header = view.findViewById(ViewIds.tvDownloadFileLabel);
        header.setText(item.getName());

        TextView desc = view.findViewById(ViewIds.tvDownloadFileInfo);
        desc.setText(item.getDescription());

        TextView size = view.findViewById(ViewIds.tvDownloadFileSizeInfo);
        size.setText(item.getSizeText());

        // The listener is read when the click happens, so a listener set after binding still
        // receives it.
        view.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onFileClicked(item);
            }
        });
        return view;
    }

    interface ItemClickListener {
        void onFileClicked(FirmwareFile file);
    }
}
