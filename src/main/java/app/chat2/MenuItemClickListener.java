package app.chat2;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import de.valvodex.app.MainActivity;

import java.util.List;

class MenuItemClickListener implements DialogInterface.OnClickListener {

    final MenuResultTask resultTask;
    final List<String> actions;

    MenuItemClickListener(MenuResultTask resultTask, List<String> actions) {
        this.resultTask = resultTask;
        this.actions = actions;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // i is the position in the label list, so actions must hold the key at the same index;
        // e.g. tapping the second label runs actions.get(1).
        String action = actions.get(i);
        if (action.equals("chat")) {
            Intent chatIntent = new Intent(resultTask.loadHandler.menuClickListener.holder.context, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the holder's context is not an
            // Activity.
            chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            chatIntent.putExtra("target", "chat");
            // userId is the value MenuResultTask stored from the reply's uid; it stays null if no
            // reply carried one.
            chatIntent.putExtra("value", resultTask.loadHandler.menuClickListener.holder.userId);
            resultTask.loadHandler.menuClickListener.holder.context.startActivity(chatIntent);

        } else if (action.equals("edit")) {
            // The entry id is held as a double and cut to int here, e.g. 42.0 becomes 42.
            PostDialogs.showEditDialog(
                    resultTask.loadHandler.menuClickListener.holder.context,
                    resultTask.loadHandler.menuClickListener.holder.inflater,
                    resultTask.loadHandler.type, (int) resultTask.loadHandler.menuClickListener.holder.entryId,
                    resultTask.loadHandler.menuClickListener.holder.editCallback);
        } else if (action.equals("report")) {
            PostDialogs.showReportDialog(
                    resultTask.loadHandler.menuClickListener.holder.context,
                    resultTask.loadHandler.menuClickListener.holder.inflater,
                    resultTask.loadHandler.type, (int) resultTask.loadHandler.menuClickListener.holder.entryId);

        } else if (action.equals("delete")) {
            PostDialogs.showDeleteDialog(
                    resultTask.loadHandler.menuClickListener.holder.context,
                    resultTask.loadHandler.menuClickListener.holder.inflater,
                    resultTask.loadHandler.type, (int) resultTask.loadHandler.menuClickListener.holder.entryId,
                    resultTask.loadHandler.menuClickListener.holder.deleteCallback);
        } else {
            // Keys with no branch here are shown to the user rather than ignored.
            Toast.makeText(resultTask.loadHandler.menuClickListener.holder.context, "Unbekannte Aktion: " + action, Toast.LENGTH_LONG).show();
        }
    }

}
