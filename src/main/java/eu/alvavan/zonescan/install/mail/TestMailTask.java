/*
 * Checks a POP3 mailbox for test mails from logger devices on a background thread and records when
 * each device last sent one. onPreExecute shows a toast, doInBackground fetches the messages
 * matching two subject patterns and keeps, per device, the newest received time in the point
 * statistics under TIME_KEY. onPostExecute runs on the UI thread, where it shows any stored error
 * in a dialog and then calls the Callback. The context is held weakly, and each phase does its
 * work only while the context is still alive.
 */
package eu.alvavan.zonescan.install.mail;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import app.db.repo.dao.ProjectDao;
import app.mail.fetch.MailFetcher;
import app.mail.fetch.MailProtocol;
import app.mail.fetch.MailSecurity;
import app.selection.SelectionManager;
import app.sensor.deployment.device.logger.LoggerDevice;

import eu.alvavan.zonescan.install.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class TestMailTask extends AsyncTask<LoggerDevice, Integer, Void> {
    /**
     * Held weakly so a running task does not keep the context alive; if it is collected, the fetch
     * and all UI feedback are skipped.
     */
    private WeakReference<Context> contextRef;
    private String host;
    private String user;
    private String password;
    private Logger logger = LoggerFactory.getLogger(TestMailTask.class);
    /**
     * Set in doInBackground when the fetch fails and read in onPostExecute to choose between the
     * error dialog and the direct callback.
     */
    private Throwable error;
    private Callback callback;

    /**
     * Key under which the newest test-mail time is stored for each device id in the point
     * statistics.
     */
    public static String TIME_KEY = "testmail.time";


    public TestMailTask(Context context, String host, String user, String password) {
        super();
        this.contextRef = new WeakReference<>(context);
        this.host = host;
        this.user = user;
        this.password = password;
    }

    /**
     * Prefers the date the mail library reports and only then falls back to the Received headers.
     * It returns the first header date that parses, in header order, and returns null when there
     * is no header or no header date parses.
     */
    private Date parseReceivedDate(Message message) throws MessagingException {
        if (message.getReceivedDate() != null)
            return message.getReceivedDate();
        String[] received = message.getHeader("Received");
        if (received == null)
            return null;
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        for (String r : received) {
            logger.info("Received header {0}", r);
            // Regular expression to find the received mail time
            Pattern rgx = Pattern.compile("^[^;]+;(.+)$");
            Matcher matcher = rgx.matcher(r);
            if (matcher.matches()) {
                String date = matcher.group(1);
                if (date != null) {
                    date = date.trim();
                    try {
                        logger.info("Date received as regex {0}", date);
                        return sdf.parse(date);
                    } catch (ParseException e) {
                        logger.error("Unable to parse date string {0}", date);
                    }
                } else {
                    logger.error("Unable to match received date in header string {0}", r);
                }
            }
        }
        return null;
    }

    @Override
    protected Void doInBackground(LoggerDevice... params) {
        // With no devices given there is nothing to match, so the mailbox is not contacted.
        if (params.length == 0) {
            return null;
        }
        Context context = contextRef.get();
        if (context != null) {
            try {
                logger.info("Host :" + this.host + " User id :" + this.user);
                MailFetcher fetcher = new MailFetcher(context);
                fetcher.setProtocol(MailProtocol.POP3);
                fetcher.setHost(host);
                fetcher.setUsername(user);
                fetcher.setPassword(password);
                fetcher.setSecurity(MailSecurity.NONE);
                fetcher.addPattern(".*Testmail ALPHA V2 Link.*");
                fetcher.addPattern(".*ALPHA Link.*Test");
                List<Message> messages = fetcher.findMessages();
                if (messages != null) {
                    // Find the latest test mail received for each device
                    for (LoggerDevice dev : params) {
                        Date lastSeen = null;
                        for (Message msg : messages) {
                            if (msg.getSubject().contains(String.valueOf(dev.getSerialNo()))) {
                                Date rcvTime = parseReceivedDate(msg);
                                if (rcvTime != null) {
                                    logger.info("received test email on" + rcvTime.toString());
                                }
                                // A null time can only replace a null lastSeen, and a later
                                // non-null time replaces an earlier one. For times t1, then null,
                                // then t2 after t1, the result is t2.
                                if (lastSeen == null || (rcvTime!=null && rcvTime.after(lastSeen))) {
                                    lastSeen = rcvTime;
                                }
                            }
                        }
                        ProjectDao<Date> tstats = SelectionManager.getInstance().getPointStats();
                        // No value is written when no dated message matched, so any earlier stored
                        // time for that device is kept.
                        if(lastSeen!=null) {
                            tstats.setValue(dev.getId(), TIME_KEY, lastSeen);
                        }
                    }
                }
            } catch (Throwable e) {
                logger.error("Contacting email server failed: "+ExceptionUtils.getStackTrace(e));
                this.error = e;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        Context context = contextRef.get();
        if (context != null) {
            // On failure the callback runs only after the user presses OK. If there is no error it
            // runs at once, and if the context is gone it never runs.
            if (error != null) {
                String errorMessage = error.getLocalizedMessage();
                if (errorMessage == null)
                    errorMessage = error.getClass().getName();
                new AlertDialog.Builder(context)
                        .setTitle(R.string.Error_contacting_mail_server)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(errorMessage)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            if (callback != null) {
                                callback.onFinished();
                            }
                        })
                        .create().show();
            } else {
                if (callback != null) {
                    callback.onFinished();
                }
            }
        }
    }

    /**
     * Must be set before the task finishes, since onPostExecute reads the field only once.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Context context = contextRef.get();
        if (context != null) {
            Toast.makeText(context, R.string.Contacting_mail_server, Toast.LENGTH_LONG).show();
        }
    }

    public interface Callback {
        public void onFinished();
    }
}
