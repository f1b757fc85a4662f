package b.e.a.a.a;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the file-chooser dialog library (obfuscated as b.e.a.a.a.q; no registry serves
 * it): only the members the app calls. It lists a folder (".." first, then its folders and the
 * files with the given suffixes, by name); tapping a folder opens it, tapping a file selects it,
 * and the confirm button hands the selected file's path and the file to the listener.
 * s sets the filter (folders only, hidden entries, suffixes), u the start folder, t the title and
 * button texts, r the listener; b builds the dialog and o shows it.
 */
public class q {

    /** Receives the chosen file's absolute path and the file. */
    public interface OnChosen {
        void onChosen(String path, File file);
    }

    private final Context context;
    private final int theme;
    private boolean foldersOnly;
    private boolean showHidden;
    private String[] suffixes = new String[0];
    private File folder;
    private int titleRes;
    private int okRes = android.R.string.ok;
    private int cancelRes = android.R.string.cancel;
    private OnChosen listener;
    private AlertDialog dialog;
    private ListView listView;
    private final List<File> entries = new ArrayList<>();
    private File selected;

    public q(Context context, int theme) {
        this.context = context;
        this.theme = theme;
    }

    public q s(boolean foldersOnly, boolean showHidden, String... suffixes) {
        this.foldersOnly = foldersOnly;
        this.showHidden = showHidden;
        this.suffixes = suffixes;
        return this;
    }

    public q u(String path) {
        this.folder = new File(path);
        return this;
    }

    public q t(int titleRes, int okRes, int cancelRes) {
        this.titleRes = titleRes;
        this.okRes = okRes;
        this.cancelRes = cancelRes;
        return this;
    }

    public q r(OnChosen listener) {
        this.listener = listener;
        return this;
    }

    public q b() {
        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            File entry = entries.get(position);
            if (entry.isDirectory()) {
                folder = entry;
                showFolder();
            } else {
                selected = entry;
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme).setView(listView)
                .setNegativeButton(cancelRes, null)
                .setPositiveButton(okRes, (d, which) -> {
                    File chosen = foldersOnly ? folder : selected;
                    if (chosen != null && listener != null) {
                        listener.onChosen(chosen.getAbsolutePath(), chosen);
                    }
                });
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        dialog = builder.create();
        return this;
    }

    public q o() {
        if (dialog == null) {
            b();
        }
        showFolder();
        dialog.show();
        return this;
    }

    private void showFolder() {
        selected = null;
        entries.clear();
        List<String> names = new ArrayList<>();
        if (folder == null) {
            folder = new File("/");
        }
        File parent = folder.getParentFile();
        if (parent != null) {
            entries.add(parent);
            names.add("..");
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File file : files) {
                if (file.isHidden() && !showHidden) {
                    continue;
                }
                if (file.isDirectory()) {
                    entries.add(file);
                    names.add(file.getName() + "/");
                } else if (!foldersOnly && matches(file.getName())) {
                    entries.add(file);
                    names.add(file.getName());
                }
            }
        }
        listView.clearChoices();
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, names));
        dialog.setTitle(titleRes != 0 ? context.getString(titleRes) + "\n" + folder.getAbsolutePath() : folder.getAbsolutePath());
    }

    private boolean matches(String name) {
        if (suffixes.length == 0) {
            return true;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String suffix : suffixes) {
            if (lower.endsWith("." + suffix.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
