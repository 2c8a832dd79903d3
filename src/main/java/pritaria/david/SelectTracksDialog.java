/*
 * A modal dialog that lists tracks in a table and lets the user tick which ones to print. Each row
 * comes from a String array holding a category and a path, and the parallel printTrack array holds
 * the tick state. The table model and the select-all and select-none actions both read and write
 * that array. Once the dialog is hidden, getTracksToPrint returns the ticked rows in list order;
 * Cancel clears every tick first, so a cancelled dialog yields an empty list.
 */
package pritaria.david;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class SelectTracksDialog extends JDialog {
	private final JPanel contentPanel = new JPanel();
	private JTable table;

	/**
	 * Each entry needs at least two elements: index 0 is shown as the category and index 1 as the
	 * track path.
	 */
	private List<String []>tracks; // category and track path per row
	/**
	 * One flag per track, at the same index as in tracks; all of them start false.
	 */
	private boolean [] printTrack;

	/**
	 * Rows used by the no-argument constructor, e.g. when the dialog is run from main.
	 */
	private static String[][] sampleTracks = {{"loop", "North Walton"},{"tour", "IfUCanOnlyDo1"}};

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			SelectTracksDialog dialog = new SelectTracksDialog();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public SelectTracksDialog()
	{


		this(Arrays.asList(sampleTracks));
	}
	/**
	 * Create the dialog.
	 */
	public SelectTracksDialog(List<String[]> tracks) {

		this.tracks = tracks;
		printTrack = new boolean[tracks.size()];
		for (int i=0;i<tracks.size();i++)
		{
			printTrack[i]=false;
		}

		setBounds(100, 100, 540, 662);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));
		setModal(true);


		JScrollPane scrollPane = new JScrollPane();
		contentPanel.add(scrollPane, BorderLayout.CENTER);

		table = new JTable();
		scrollPane.setViewportView(table);
		table.setModel(model);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JButton okButton = new JButton("Print");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hiding a modal dialog releases the caller blocked in setVisible(true); the ticks
				// stay as set, ready for getTracksToPrint.
				setVisible(false);
			}
		});
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				unselectAll();
				setVisible(false);
			}
		});
		buttonPane.add(cancelButton);

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		JMenu mnSelect = new JMenu("Select");
		mnSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				selectAll();
			}
		});
		menuBar.add(mnSelect);

		JMenuItem mntmAll = new JMenuItem("All");
		mntmAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectAll();
			}
		});
		mnSelect.add(mntmAll);

		JMenuItem mntmNone = new JMenuItem("None");
		mntmNone.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				unselectAll();
			}
		});
		mnSelect.add(mntmNone);
	}

	protected void selectAll() {
		for (int i=0;i<printTrack.length;i++)
		{
			printTrack[i]=true;
		}
		// The model fires no change event here, so the repaint is what makes the changed
		// checkboxes show in the table.
		this.repaint();
	}



	/**
	 * Returns the rows whose flag is set, in their original order, as the same String arrays that
	 * tracks holds.
	 */
	public List<String[]> getTracksToPrint()
	{
		List<String[]> tracksToPrint = new ArrayList<String[]>();
		for (int i=0;i<printTrack.length;i++)
		{
			if (printTrack[i])
			{
				tracksToPrint.add(tracks.get(i));
			}
		}
		return tracksToPrint;

	}

	private void unselectAll() {
		for (int i=0;i<printTrack.length;i++)
		{
			printTrack[i]=false;
		}
		this.repaint();
	}

	/**
	 * Backs the table with the tracks list and the printTrack array: column 0 is the category,
	 * column 1 the file-name part of the path, and column 2 the print checkbox.
	 */
	TableModel model = new AbstractTableModel()
	{
		private String[] columnNames = {"Category", "Track", "Print"};
		@Override
		public int getColumnCount() {

			return columnNames.length;
		}

		@Override
		public int getRowCount() {

			return tracks.size();
		}

		@Override
		public String getColumnName(int col)
		{
			return columnNames[col];
		}

		@Override
		public Object getValueAt(int row, int col) {
			String path;
			int lastSlash;
			switch (col)
			{
			case 1:
				// Only the text after the last slash is shown, e.g. "rides/loops/North Walton"
				// shows "North Walton"; for a path with no slash, lastIndexOf gives -1 and the
				// whole path is shown.
				path = tracks.get(row)[col];
				lastSlash = path.lastIndexOf('/');
				return path.substring(lastSlash+1);

			case 2:
				return printTrack[row];

			default: // category
				return tracks.get(row)[col];
			}
		}

		// Returning Boolean for column 2 makes JTable draw and edit that column as a checkbox.
		public Class getColumnClass(int c)
		{
			if (c==2)
				return Boolean.class;
			else
				return String.class;
		}

		// make print column editable
		public boolean isCellEditable(int row, int col)
		{
			if (col==2)
				return true;
			else
				return false;
		}

		// JTable edits only the print column, so on those edits the value arrives as a Boolean
		// from the checkbox editor and is stored under that row's flag.
		public void setValueAt(Object value, int row, int col)
		{
			printTrack[row]=(Boolean)value;
			fireTableCellUpdated(row, col);
		}
	};
}
