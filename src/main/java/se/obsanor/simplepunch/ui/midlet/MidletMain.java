/*
 * Runs a phone time-punching app: a project list where selecting a project punches it in or out,
 * day reports and per-project summaries, forms to edit projects and time records, and sending a
 * CSV report to a Bluetooth OBEX host. startApp creates the data access object and then each
 * screen once, and commandAction routes every command by the screen it came from and the command's
 * priority. Project list rows line up by index with the DAO's project array, and report rows line
 * up with currentReportTimeRecord, so both must be refreshed together. Fields such as createMode
 * and messageReturnDisplay carry state from the method that shows a screen to the handler of that
 * screen's commands.
 */
package se.obsanor.simplepunch.ui.midlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;

import se.obsanor.bluetooth.BTManager;
import se.obsanor.simplepunch.BTHost;
import se.obsanor.simplepunch.Project;
import se.obsanor.simplepunch.TimeRecord;
import se.obsanor.simplepunch.Util;
import se.obsanor.simplepunch.dao.SimplePunchDAO;

public class MidletMain extends MIDlet implements CommandListener {
    private Display display = null;    
    private List projectList = null;
    private List reportList = null;
    private List btHostList = null;
    private Form changeDayReportDateForm = null;
    private Form editProjectForm = null;
    private Form editTimeRecordForm = null;
    
    private SimplePunchDAO dao = null;
    
    // Current the record to be punched out
    TimeRecord currentRecord = null;
    
    // The red and greenicons    
    Image outImg=null;
    /**
     * Shown beside the project that has the open record, and outImg beside every other project.
     * Both stay null if loading fails, and rows then have no icon.
     */
    Image inImg=null;
    
    /**
     * While a day report is shown, row i of reportList is the record at index i here.
     * showSummaryDayReport sets it to null, so Edit and Delete on the report then do nothing.
     */
    private TimeRecord[] currentReportTimeRecord = null;
    
    /**
     * Holds the day the report screens use. It starts at today and keeps the last date chosen,
     * because showDayReport() and showSummaryDayReport() read it.
     */
    private DateField changeDayReportDate;
    private TextField projectShortDescription;
    private TextField timeRecordComment;
    private DateField timeRecordStartTime;
    private DateField timeRecordEndTime;
    
    /**
     * Set by showEditProject and by the project list's Delete. When true, Done creates a new
     * project instead of renaming the selected one, and Delete is ignored.
     */
    private boolean createMode;

    /**
     * The screen that the Close command of the latest message returns to. Each showMessage call
     * overwrites it.
     */
    private Displayable messageReturnDisplay;
    
    public MidletMain() {
        // A failure to load the icons leaves both null rather than stopping the app.
        try {
            outImg = Image.createImage("/red_icon.png");
            inImg = Image.createImage("/green_icon.png");
        } catch (IOException e) {
            outImg = null;
            inImg = null;
            e.printStackTrace();
        }
        display = Display.getDisplay(this);
    }
    
    /**
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    protected void pauseApp() {
    }

    /**
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    protected void startApp() throws MIDletStateChangeException {
        // The DAO must exist before createProjectList runs, because that method fills the list
        // from it through redrawProjectList.
        dao = new SimplePunchDAO();
        projectList = createProjectList();
        reportList = createReportList();
        changeDayReportDateForm = createChangeDayReportDateForm();
        editProjectForm = createEditProjectForm();
        editTimeRecordForm = createEditTimeRecordForm();
        btHostList = createBTHostList(); 
        display.setCurrent(projectList);
    }

    private Form createEditTimeRecordForm() {
        Form f = new Form("Edit time");
        f.append(timeRecordComment = new TextField("Comment", "", TimeRecord.MAX_COMMENT_SIZE, TextField.ANY));
        f.append(timeRecordStartTime = new DateField("Start time", DateField.DATE_TIME));
        f.append(timeRecordEndTime = new DateField("End time", DateField.DATE_TIME));
        // On this form, priorities 1, 2 and 3 are what commandAction matches to Done, Delete and
        // Back, so they must not change without changing the dispatch.
        f.addCommand(new Command("Done", Command.ITEM,1));
        f.addCommand(new Command("Delete", Command.ITEM,2));
        f.addCommand(new Command("Back", Command.BACK,3));
        f.setCommandListener(this);
        return f;
    }
    
    private Form createEditProjectForm() {
        Form f = new Form("Create/Edit project");
        f.append(projectShortDescription = new TextField("Short text", "", Project.MAX_SHORT_SIZE, TextField.ANY));
        f.addCommand(new Command("Done", Command.ITEM,1));
        f.addCommand(new Command("Delete", Command.ITEM,2));
        f.addCommand(new Command("Back", Command.BACK,3));
        f.setCommandListener(this);
        return f;
    }

    private Form createChangeDayReportDateForm() {
        Form f = new Form("Select date");
        changeDayReportDate = new DateField("Date", DateField.DATE);
        // Starting at today makes the first Dayreport show the current day.
        changeDayReportDate.setDate(new Date());
        f.append(changeDayReportDate);
        f.addCommand(new Command("Done", Command.ITEM,1));
        f.addCommand(new Command("Back", Command.BACK,2));
        f.setCommandListener(this);
        return f;
    }

    private List createReportList() {
        List list = new List("Report", List.IMPLICIT);
        // The select command fires when a row is chosen. Its priority 1 routes to
        // showEditTimeRecord.
        list.setSelectCommand(new Command("Edit", Command.ITEM, 1));
        list.addCommand(new Command("Change Date", Command.ITEM, 2));
        list.addCommand(new Command("Show Summary", Command.ITEM, 3));
        list.addCommand(new Command("Clear all timedata", Command.ITEM, 4));
        list.addCommand(new Command("Back", Command.BACK, 5));
        list.setCommandListener(this);
        return list;
    }
    
    private List createBTHostList() {
        List list = new List("BT Hosts found", List.IMPLICIT);
        list.setSelectCommand(new Command("Select", Command.ITEM, 1));
        list.addCommand(new Command("Back", Command.BACK, 2));
        list.setCommandListener(this);
        return list;
    }

    private List createProjectList() {
        List list = new List("Select project", List.IMPLICIT);
        list.setSelectCommand(new Command("Punch", Command.ITEM, 1));
        list.addCommand(new Command("Dayreport", Command.ITEM, 2));
        list.addCommand(new Command("Edit project", Command.ITEM, 3));
        list.addCommand(new Command("Create project", Command.ITEM, 4));
        list.addCommand(new Command("Send report", Command.ITEM, 5));
        list.addCommand(new Command("Delete project", Command.ITEM, 6));
        list.addCommand(new Command("Exit", Command.EXIT, 10));
        list.setCommandListener(this);
        // Filling the list here needs dao to be set already.
        redrawProjectList(list);
        return list;
    }
    
    /**
     * Dispatch goes by the screen the command was given on and the command's priority, not by the
     * Command object, so priorities must stay unique within each screen. The message form matches
     * none of these screens and is handled only by the priority-10 check below.
     */
    public void commandAction(Command c, Displayable s) {       
       if (s.equals(projectList)) {
           switch (c.getPriority()) {
           case 1: punchInOut(); break;
           case 2: showDayReport(); break;
           case 3: if (projectList.size() > 0) showEditProject(false); break;
           case 4: showEditProject(true); break;
           // This starts a device scan. Choosing a host from the resulting list sends the report.
           case 5: selectBTHost(); break;
           case 6: createMode = false; saveProjectForm(true); break;
           }
        }
        else if (s.equals(reportList)) {
            switch (c.getPriority()) {
            case 1: showEditTimeRecord(); break;
            case 2: display.setCurrent(changeDayReportDateForm); break;
            case 3: showSummaryDayReport(); break;
            // Clearing all time data also removes any open record, so the project list is redrawn
            // to drop the in-icon before it is shown.
            case 4: dao.deleteAllTimeRecords(); redrawProjectList(projectList); display.setCurrent(projectList); break;
            case 5: display.setCurrent(projectList); break;
            }
        }
        else if (s.equals(changeDayReportDateForm)) {
            switch (c.getPriority()) {
            // Done reloads the report for the chosen date. That date then stays for later
            // Dayreport and Show Summary commands.
            case 1: showDayReport(changeDayReportDate.getDate()); break;
            case 2: display.setCurrent(reportList); break;
            }
        }
        else if (s.equals(editProjectForm)) {
            switch (c.getPriority()) {
            case 1: saveProjectForm(false); break;
            case 2: saveProjectForm(true); break;
            case 3: display.setCurrent(projectList); break;
            }
        }
        else if (s.equals(editTimeRecordForm)) {
            switch (c.getPriority()) {
            case 1: saveTimeRecordForm(false); break;
            case 2: saveTimeRecordForm(true); break;
            case 3: display.setCurrent(reportList); break;
            }
        }
        else if (s.equals(btHostList)) {
           switch (c.getPriority()) {
           case 1: {
               // This index equals the device index in BTManager, because selectBTHost appends one
               // row per found device in order.
               int idx = btHostList.getSelectedIndex();
               if (idx >= 0) {
                   showMessage("Host selected. Preparing connection...", projectList);
                   BTHost h = new BTHost(BTManager.instance().getServiceURL(idx), BTManager.instance().getDeviceName(idx));
                   sendToBTHost(h);

               } else {
                   showMessage("No host selected idx = "+idx, projectList);                   
               }
               break;
           }
           case 2: display.setCurrent(projectList); break;
           }
            
       } 
        // Handle Close and Exit command        
       if (c.getPriority() == 10) {
           Display.getDisplay(this).setCurrent(messageReturnDisplay);
       }
       if (c.getCommandType() == Command.EXIT) {
            try {
                // destroyApp is called by hand because notifyDestroyed does not call it. Here
                // destroyApp does nothing.
                destroyApp(false);
            } catch (MIDletStateChangeException e) {
                e.printStackTrace();
            }
            notifyDestroyed();
        }
    }

    private void sendToBTHost(BTHost host) {
        // If the CSV cannot be built, the fallback text plus the exception message is still sent
        // as report.csv, so the host receives a file either way.
        String filename = "report.csv";
        String text = "FAILED TO GET REPORT";
        
        try {
            text = dao.createCsvReport();
        } catch (Exception e) {
            text += "\n"+e.getMessage();
        }
           
        showMessage("Sending to "+host.getName()+"...", projectList);

        Connection connection = null;
        try {
            // The URL comes from the Bluetooth scan and must name an OBEX service, since the
            // connection is cast to ClientSession below.
            connection = Connector.open(host.getUrl());
            showMessage("Got connection", projectList);
            ClientSession cs = (ClientSession) connection;
            HeaderSet hs = cs.createHeaderSet();
            // OBEX needs a CONNECT before a PUT. The same header set is then reused for the PUT,
            // with name, type and length added.
            cs.connect(hs);
            hs.setHeader(HeaderSet.NAME, filename);
            hs.setHeader(HeaderSet.TYPE, "text/plain");
            // getBytes uses the platform's default encoding. LENGTH is set from the byte count,
            // not the character count, so it matches what is written.
            byte[] data = text.getBytes();
            hs.setHeader(HeaderSet.LENGTH, new Long(data.length));
            Operation putOperation = cs.put(hs); 
            OutputStream outputStream = putOperation.openOutputStream();
            outputStream.write(data);
            // The stream and the operation are closed before disconnecting so that the PUT
            // completes first.
            outputStream.close();
            putOperation.close();
            cs.disconnect(null);
            connection.close();
            showMessage("Report sent", projectList);
        } catch (IOException e) {
            showMessage(e.getMessage(), projectList);
            // A connection left open keeps the host's port, and every later push to it fails.
            try {
                if (connection != null) connection.close();
            } catch (IOException closeFailed) {
                closeFailed.printStackTrace();
            }
        }

    }
    
    /**
     * Scans for devices that offer OBEX and fills btHostList with their names, one row per found
     * device, in the order BTManager holds them.
     */
    private void selectBTHost() {
        showMessage("Scanning for Hosts.\nThis might take a while...", projectList);
        System.out.println("Scanning for BT devices...");
        // Old rows are cleared so that indexes never point at devices from an earlier scan.
        btHostList.deleteAll();
        BTManager.instance().find(BTManager.getOBEX_UUID());
        Vector found = BTManager.instance().btDevicesFound;
        for (int t = 0; t < found.size(); t++) {
            BTManager.instance().getServiceURL(t); 
            btHostList.append(BTManager.instance().getDeviceName(t), null);
        }
        System.out.println("Done scanning...");
        // The scanning message is replaced by the host list once find returns.
        display.setCurrent(btHostList);
    }

    private void showEditProject(boolean create) {
        // The text is cleared first, so creating starts empty and an edit without a selection
        // shows no stale name.
        projectShortDescription.setString("");
        if (create) {
            editProjectForm.setTitle("Create Project");
            createMode = true;
        } else {
            editProjectForm.setTitle("Edit Project");
            createMode = false;
            if (projectList.getSelectedIndex() >= 0) {
                // The list row index is also the index into dao.projectList(), because
                // redrawProjectList writes project i to row i.
                Project sel = dao.projectList()[projectList.getSelectedIndex()];
                // A null entry is a deleted project, shown as <DELETED>. Editing it leaves the
                // text empty.
                if (sel != null)
                    projectShortDescription.setString(sel.getShortDescription());
             }
        }
        display.setCurrent(editProjectForm);
    }
    
    private void showEditTimeRecord() {
        // Does nothing unless a day report (not a summary) is on screen and a row is selected.
        if (reportList.getSelectedIndex() >= 0) {
            if (currentReportTimeRecord != null) {
                TimeRecord sel = currentReportTimeRecord[reportList.getSelectedIndex()];
                timeRecordComment.setString(sel.getComment());
                timeRecordStartTime.setDate(sel.getStartTime());
                timeRecordEndTime.setDate(sel.getEndTime());

                display.setCurrent(editTimeRecordForm);
            }
        }
    }

    /**
     * After a save or delete the day report is rebuilt, so rows and currentReportTimeRecord match
     * the stored data again. Store errors are only printed.
     */
    private void saveTimeRecordForm(boolean delete) {
        try {
            if (delete) {
                if (reportList.getSelectedIndex() >= 0) {
                    if (currentReportTimeRecord != null) {                
                        TimeRecord sel = currentReportTimeRecord[reportList.getSelectedIndex()];
                        dao.deleteTimeRecord(sel);
                    }                   
                }
            } else {
                if (reportList.getSelectedIndex() >= 0) {
                    if (currentReportTimeRecord != null) {
                        TimeRecord sel = currentReportTimeRecord[reportList.getSelectedIndex()];
                        // The selected record is changed in place and then stored.
                        sel.setComment(timeRecordComment.getString());
                        sel.setStartTime(timeRecordStartTime.getDate());
                        sel.setEndTime(timeRecordEndTime.getDate());
                        dao.saveTimeRecord(sel);
                    }                    
                }
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        showDayReport();
        display.setCurrent(reportList);
    }

    /**
     * Delete works only when createMode is false, so the edit form's Delete while creating deletes
     * nothing. The project list's Delete command clears createMode first.
     */
    private void saveProjectForm(boolean delete) {
        try {
            if (delete) {
                if (!createMode) {
                    if (projectList.getSelectedIndex() >= 0) {
                        Project sel = dao.projectList()[projectList.getSelectedIndex()];
                        dao.deleteProject(sel);
                     }
                }
            } else {
                if (!createMode) {
                    if (projectList.getSelectedIndex() >= 0) {
                        Project sel = dao.projectList()[projectList.getSelectedIndex()];
                        if (sel != null) {
                            sel.setShortDescription(projectShortDescription.getString());
                            dao.saveProject(sel);
                        }
                     }
                } else {
                    // Creating needs no selection. The new project appears when the list is
                    // redrawn below.
                    dao.createProject(projectShortDescription.getString());                    
                }
            }
            // The redraw and the return happen only when no store error is thrown. On an error the
            // edit form stays on screen.
            redrawProjectList(projectList);
            display.setCurrent(projectList);
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Updates rows in place rather than clearing the list, then restores the previous selection if
     * that row still exists.
     */
    private void redrawProjectList(List list) {
        int i;
        int idx = list.getSelectedIndex();
        Project[] plist = dao.projectList();
        Project p;
        // The open record is always taken from the DAO, so a removed record is never shown as open.
        currentRecord = dao.getFirstOpenTimeRecord();
        if (plist != null) {
            for (i = 0;i < plist.length; i++) {
                p = plist[i];
                Image img = null;
                // A null slot keeps its row as a placeholder, so row indexes stay aligned with the
                // project array.
                if (p == null) {
                    if (list.size() > i)
                        list.set(i, "<DELETED>", null);
                    else
                        list.append("<DELETED>", null);
                } else {
                    // Only the project of the first open record gets the in-icon. For example,
                    // with projects A and B and an open record on B, row 0 shows outImg and row 1
                    // shows inImg.
                    if (currentRecord != null && currentRecord.getProject().equals(p)) {
                        img = inImg;
                    } else {
                        img = outImg;
                    }
                    if (list.size() > i) {
                        // A row is rewritten only when its icon or its text differs by reference,
                        // which leaves unchanged rows alone.
                        if (list.getImage(i) != img || list.getString(i) != p.getShortDescription())
                            list.set(i, p.getShortDescription(), img);
                    } else {
                        list.append(p.getShortDescription(), img);
                    }    
                }
            }                                       
        }
        if ((idx >= 0) && (idx <list.size())) {
            list.setSelectedIndex(idx, true);
        }
    }
    
    private void showDayReport() {
        showDayReport(changeDayReportDate.getDate());
    }
    
    private void showDayReport(Date date) {
        // Stores the fetched array so that row i of the report refers to records[i] for later
        // edits. A null result leaves the list empty.
        TimeRecord[] records = dao.getTimeRecordForSingleDay(date);
        currentReportTimeRecord = records;
        
        // Title: 
        reportList.setTitle(Util.getShortDate(date));
        reportList.deleteAll();

        // List content
        if (records != null) {
            for (int i=0; i <records.length; i++) {
                reportList.append(records[i].toString(), null);
            }
        }
            
        display.setCurrent(reportList);
    }

    private void showSummaryDayReport() {
        showSummaryDayReport(changeDayReportDate.getDate());
    }

    /**
     * Sums each project's time for the day into a Hashtable keyed by Project, then lists one line
     * per project followed by a day total.
     */
    private void showSummaryDayReport(Date date) {
        TimeRecord[] records = dao.getTimeRecordForSingleDay(date);
        // Summary rows are project totals, not records, so no row maps to a record to edit.
        currentReportTimeRecord = null;
        
        // Title: 
        reportList.setTitle(Util.getShortDate(date));
        
        long millisTotal = 0;
        Hashtable projectTotalTime = new Hashtable();
        
        if (records != null) {
            for (int i=0; i <records.length; i++) {
                Project proj = records[i].getProject();
                long milli = records[i].getTotalMillis();
                if (!projectTotalTime.containsKey(proj))
                    projectTotalTime.put(proj, new Long(milli));
                else {
                    long cVal = ((Long)projectTotalTime.get(proj)).longValue();
                    projectTotalTime.put(proj, new Long(cVal + milli));
                }

                // skip lunch
                if (!proj.getShortDescription().equalsIgnoreCase(Util.FREE_KEYWORD)) {
                    millisTotal += milli;
                }
            }
        }
        reportList.deleteAll();
        Enumeration e = projectTotalTime.keys();

        // Hashtable enumeration order is unspecified, so project lines may come in any order. Only
        // the total is always last.
        while (e.hasMoreElements()) {
            Project p = (Project)e.nextElement();
            long milli = ((Long)projectTotalTime.get(p)).longValue();
            String line = p.getShortDescription();
            if (p.getShortDescription().equalsIgnoreCase(Util.FREE_KEYWORD)) {
                line += " - (" +Util.millisToString(milli)+")";
            } else {
                line += " - " +Util.millisToString(milli);                
            }
            reportList.append(line, null);
        }

        reportList.append("Total - "+Util.millisToString(millisTotal), null);

        display.setCurrent(reportList);
    }

    /**
     * Closes any open record first, then opens a new one unless the selected project is the one
     * just closed. With A open, punching A leaves nothing open, while punching B closes A and
     * opens B.
     */
    private void punchInOut() {
        if (projectList.getSelectedIndex() >= 0) {
            Project sel = dao.projectList()[projectList.getSelectedIndex()];
            currentRecord = dao.getFirstOpenTimeRecord();
            try {
                if (currentRecord != null) {
                    dao.punchOut(currentRecord);
                }
                // Projects are compared by id here, whereas redrawProjectList compares them with
                // equals.
                if (currentRecord == null || sel == null || sel.getProjectId() != currentRecord.getProject().getProjectId()) {
                    if (sel != null)
                        currentRecord = dao.createTimeRecord(sel);
                } else {
                  currentRecord = null;
                } 
                
                redrawProjectList(projectList);
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreFullException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    private void showMessage(String text, Displayable d) {
        // Each call builds a new form and replaces the current screen at once, so during
        // sendToBTHost only the latest message is visible. Close uses priority 10, which
        // commandAction turns into a return to d.
        messageReturnDisplay = d;
        Form f = new Form("Message");
        f.append(text);
        f.addCommand(new Command("Close", Command.BACK, 10));
        f.setCommandListener(this);
        Display.getDisplay(this).setCurrent(f);         
    }
    
}
