/*
 * Shows a modal print preview of the on-screen map and prints it. The constructor builds a
 * PrintViewer that copies the map's tile source, centre, loading image and overlay, sized to the
 * printable area of the given page format. The Print button runs a PrinterJob, which calls back
 * into print(Graphics, PageFormat, int) to paint that same preview component onto a single page.
 * Errors from printing are passed to handleException.
 */
package pritaria.david;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.painter.Painter;

@SuppressWarnings("serial")
public class PrintPanel extends JDialog implements Printable  {

	private PageFormat pf;

	private PrintViewer previewMapViewer;

	/**
	 * The first arg in this constructor sets the owner.  This must be defined.
	 */
	PrintPanel(Frame frame, JXMapViewer mapViewer, Painter overlay, PageFormat pf)
	{
		super(frame);
		this.pf = pf;

		// The preview takes the page's printable size, truncated to whole units, so what is shown
		// is what fits on the page.
		Dimension imageableDimension = new Dimension((int)pf.getImageableWidth(), (int)pf.getImageableHeight());

		setModal(true);
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

		JPanel buttonPanel = new JPanel();
		getContentPane().add(buttonPanel);

		// A resolution boost of 1 makes the viewer lay out at twice its size and draw at half
		// scale.
		previewMapViewer = new PrintViewer(1);

		previewMapViewer.setDoubleBuffered(false);
		previewMapViewer.setTileFactory(mapViewer.getTileFactory());
		previewMapViewer.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		previewMapViewer.setAddressLocation(mapViewer.getCenterPosition());

		previewMapViewer.setZoom(mapViewer.getZoom()-1); // print one zoom level out from the on-screen map
		previewMapViewer.setLoadingImage(mapViewer.getLoadingImage());
		previewMapViewer.setOverlayPainter(overlay);
		previewMapViewer.setPreferredSize(imageableDimension);


		JButton btnPrint = new JButton("Print");
		buttonPanel.add(btnPrint);
		btnPrint.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try
				{
					print();
				}catch (Exception e1)
				{
					handleException(e1);
				}
			}
		});

		getContentPane().add(previewMapViewer);

		pack();
	}



	public void print() {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setCopies(1);
		job.setPrintable(this, pf);

		try {
			job.print();
		} catch (PrinterException ex) {
			handleException(ex);
		}
	}

	private void handleException(Exception ex)
	{
		ex.printStackTrace();
		MapRides.handleException(ex);

	}
	@Override
	public int print(Graphics g, PageFormat pf, int page) throws PrinterException
	{
		// Only page 0 exists, so the job prints exactly one page; the translate moves the origin
		// to the corner of the printable area before the preview is painted.
		if (page==0)
		{
			Graphics2D g2d = (Graphics2D)g;

			g2d.translate(pf.getImageableX(), pf.getImageableY());

			previewMapViewer.printAll(g2d);

			return Printable.PAGE_EXISTS;
		}else
		{
			return Printable.NO_SUCH_PAGE;
		}
	}


}
