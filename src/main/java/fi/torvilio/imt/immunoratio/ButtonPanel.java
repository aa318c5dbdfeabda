/*
 * Builds the settings panel of the ImmunoRatio preferences dialog. Controls sit at fixed pixel
 * positions, and each one is created lazily by its getter. The constructor runs initialize, which
 * makes the plain labels directly and then calls every getter once, so from then on every getter
 * returns the same live component. Public getters let other code read and set the field values.
 * The four browse buttons pass their clicks to the parent dialog. Each threshold slider and its
 * text box mirror each other through paired listeners.
 */
package fi.torvilio.imt.immunoratio;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;

/**
 * Panel holding the setting controls of the ImmunoRatio preferences dialog.
 */
public class ButtonPanel extends Panel {
	
	private static final long serialVersionUID = 1L;
		/**
		 * Receives the browse-button callbacks. The listeners read this field only when a click
		 * happens, so a null parent goes unnoticed until a browse button is pressed.
		 */
		private ImmunoRatioPreferences parent = null;
		
		/**
		 * All component fields start null. Each getter builds its component only while the field
		 * is null, so repeated calls return the same instance rather than a new one.
		 */
		private java.awt.Button blankfieldImageBrowse = null;
		private java.awt.TextField blankfieldImage = null;
		private java.awt.Button logFileBrowse = null;
		private java.awt.TextField logFile = null;
		private java.awt.Label blankfieldImageLabel = null;
		private java.awt.Label logFileLabel = null;
		/**
		 * These two labels, like the other plain labels, are created inside initialize rather than
		 * by a getter.
		 */
		private java.awt.Label brownThresholdAdjustmentLabel = null;
		private java.awt.Label blueThresholdAdjustmentLabel = null;
		/**
		 * The range is set to -100..110. AWT keeps the default visible amount of 10, and the
		 * largest reachable value is maximum minus visible amount. The slider therefore moves from
		 * -100 to 100 and starts at 0.
		 */
		private java.awt.Scrollbar brownThresholdSlider = null;
		private java.awt.TextField brownThresholdAdjustment = null;
		private java.awt.Scrollbar blueThresholdSlider = null;
		private java.awt.TextField blueThresholdAdjustment = null;
		/**
		 * The checkbox starts unchecked. It sits alone on the bottom row at y = 270.
		 */
		private java.awt.Checkbox askSampleIdentifier = null;
		private java.awt.Label resultImageDirectoryLabel = null;
		private java.awt.TextField resultImageDirectory = null;
		private java.awt.Button resultImageDirectoryBrowse = null;
		private java.awt.Label scalePixelsPerUmLabel = null;
		private java.awt.TextField scalePixelsPerUm = null;
		private java.awt.Label scaleUnitLabel = null;
		private java.awt.Label sourceImageCopyDirectoryLabel = null;
		private java.awt.TextField sourceImageCopyDirectory = null;
		private java.awt.Button sourceImageCopyDirectoryBrowse = null;
		private java.awt.Label resultCorrectionLabel = null;
		private java.awt.Label resultCorrectionEquationLabel = null;
		/**
		 * The four coefficient boxes supply a, b, c and d of the displayed cubic. Their defaults
		 * are 0.0, 0.0, 1.0 and 0.0, which reduce y = ax^3 + bx^2 + cx + d to y = x. For example,
		 * x = 37.5 gives y = 37.5.
		 */
		private java.awt.TextField resultCorrectionCoefficientA = null;
		private java.awt.Label resultCorrectionCoefficientALabel = null;
		private java.awt.TextField resultCorrectionCoefficientB = null;
		private java.awt.Label resultCorrectionCoefficientBLabel = null;
		private java.awt.TextField resultCorrectionCoefficientC = null;
		private java.awt.Label resultCorrectionCoefficientCLabel = null;
		private java.awt.TextField resultCorrectionCoefficientD = null;
		private java.awt.Label resultCorrectionCoefficientDLabel = null;
		
		/**
		 * @param parent the preferences dialog that handles the browse buttons.
		 */
		public ButtonPanel(ImmunoRatioPreferences parent) {
			this.parent = parent;
			initialize();
		}
		/**
		 * Creates and lays out the components of this panel.
		 */
	private void initialize() {
			this.resultCorrectionCoefficientDLabel = new java.awt.Label();
			this.resultCorrectionCoefficientDLabel.setText("d =");
			this.resultCorrectionCoefficientDLabel.setSize(new Dimension(22, 23));
			this.resultCorrectionCoefficientDLabel.setLocation(new Point(378, 240));
			this.resultCorrectionCoefficientCLabel = new java.awt.Label();
			this.resultCorrectionCoefficientCLabel.setText("c =");
			this.resultCorrectionCoefficientCLabel.setLocation(new Point(312, 240));
			this.resultCorrectionCoefficientCLabel.setSize(new Dimension(22, 23));
			this.resultCorrectionCoefficientBLabel = new java.awt.Label();
			this.resultCorrectionCoefficientBLabel.setText("b =");
			this.resultCorrectionCoefficientBLabel.setSize(new Dimension(22, 23));
			this.resultCorrectionCoefficientBLabel.setLocation(new Point(246, 240));
			this.resultCorrectionCoefficientALabel = new java.awt.Label();
			this.resultCorrectionCoefficientALabel.setText("a =");
			this.resultCorrectionCoefficientALabel.setLocation(new Point(180, 240));
			this.resultCorrectionCoefficientALabel.setSize(new Dimension(22, 23));
			this.resultCorrectionEquationLabel = new java.awt.Label();
			this.resultCorrectionEquationLabel.setText("y  =  ax^3  +  bx^2  +  cx  +  d");
			this.resultCorrectionEquationLabel.setLocation(new Point(180, 210));
			this.resultCorrectionEquationLabel.setSize(new Dimension(168, 23));
			this.resultCorrectionLabel = new java.awt.Label();
			this.resultCorrectionLabel.setText("Result correction equation:");
			this.resultCorrectionLabel.setLocation(new Point(0, 210));
			this.resultCorrectionLabel.setSize(new Dimension(156, 23));
			this.sourceImageCopyDirectoryLabel = new java.awt.Label();
			this.sourceImageCopyDirectoryLabel.setText("Source image copy directory:");
			this.sourceImageCopyDirectoryLabel.setLocation(new Point(0, 90));
			this.sourceImageCopyDirectoryLabel.setSize(new Dimension(165, 23));
			this.scaleUnitLabel = new java.awt.Label();
			this.scaleUnitLabel.setText("pixel(s) / um (default 4.00)");
			this.scaleUnitLabel.setLocation(new Point(227, 180));
			this.scaleUnitLabel.setSize(new Dimension(151, 23));
			this.scalePixelsPerUmLabel = new java.awt.Label();
			this.scalePixelsPerUmLabel.setText("Source image scale:");
			this.scalePixelsPerUmLabel.setLocation(new Point(0, 180));
			this.scalePixelsPerUmLabel.setSize(new Dimension(129, 23));
			this.resultImageDirectoryLabel = new java.awt.Label();
			this.resultImageDirectoryLabel.setBounds(new java.awt.Rectangle(0,60,136,23));
			this.resultImageDirectoryLabel.setText("Result image directory:");
			this.blueThresholdAdjustmentLabel = new java.awt.Label();
			this.blueThresholdAdjustmentLabel.setText("Blue threshold adjustment:");
			this.blueThresholdAdjustmentLabel.setLocation(new Point(0, 150));
			this.blueThresholdAdjustmentLabel.setSize(new Dimension(157, 23));
			this.brownThresholdAdjustmentLabel = new java.awt.Label();
			this.brownThresholdAdjustmentLabel.setText("Brown threshold adjustment:");
			this.brownThresholdAdjustmentLabel.setLocation(new Point(0, 120));
			this.brownThresholdAdjustmentLabel.setSize(new Dimension(169, 23));
			this.logFileLabel = new java.awt.Label();
			this.logFileLabel.setText("Log file:");
			this.logFileLabel.setBounds(new java.awt.Rectangle(0,30,52,23));
			this.setBackground(Color.WHITE);
			this.setSize(480, 291);
			// The null layout makes the setLocation, setSize and setBounds calls take effect.
			// Without it the Panel's default FlowLayout would reposition every component and
			// ignore those coordinates.
			this.setLayout(null);
			this.setMaximumSize(new Dimension(2000, 2000));
			this.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			this.setPreferredSize(new Dimension(486, 291));
			this.setMinimumSize(new Dimension(486, 291));
			// The add calls go through the getters, and these calls are where the lazy components
			// are first created. Both threshold sliders and their text boxes must exist before any
			// event fires, because each listener uses the partner field directly.
			this.add(getBlankfieldImageLabel(), null);
			this.add(this.getBlankfieldImage(), null);
			this.add(this.getBlankfieldImageBrowse(), null);
			this.add(this.getLogFile(), null);
			this.add(this.getLogFileBrowse(), null);
			this.add(this.logFileLabel, null);
			this.add(this.brownThresholdAdjustmentLabel, null);
			this.add(this.blueThresholdAdjustmentLabel, null);
			this.add(this.getBrownThresholdSlider(), null);
			this.add(this.getBrownThresholdAdjustment(), null);
			this.add(this.getBlueThresholdSlider(), null);
			this.add(this.getBlueThresholdAdjustment(), null);
			this.add(this.getAskSampleIdentifier(), null);
			this.add(this.resultImageDirectoryLabel, null);
			this.add(this.getResultImageDirectory(), null);
			this.add(this.getResultImageDirectoryBrowse(), null);
			this.add(this.scalePixelsPerUmLabel, null);
			this.add(this.getScalePixelsPerUm(), null);
			this.add(this.scaleUnitLabel, null);
			this.add(this.sourceImageCopyDirectoryLabel, null);
			this.add(this.getSourceImageCopyDirectory(), null);
			this.add(this.getSourceImageCopyDirectoryBrowse(), null);
			this.add(this.resultCorrectionLabel, null);
			this.add(this.resultCorrectionEquationLabel, null);
			this.add(this.getResultCorrectionCoefficientA(), null);
			this.add(this.resultCorrectionCoefficientALabel, null);
			this.add(this.getResultCorrectionCoefficientB(), null);
			this.add(this.resultCorrectionCoefficientBLabel, null);
			this.add(this.getResultCorrectionCoefficientC(), null);
			this.add(this.resultCorrectionCoefficientCLabel, null);
			this.add(this.getResultCorrectionCoefficientD(), null);
			this.add(this.resultCorrectionCoefficientDLabel, null);
		}

		
		/**
		 * The button forwards clicks on the blankfield row to the parent dialog's blankfield
		 * handler. It places nothing into the text field itself.
		 */
		private java.awt.Button getBlankfieldImageBrowse() {
			if (this.blankfieldImageBrowse == null) {
				this.blankfieldImageBrowse = new java.awt.Button();
				this.blankfieldImageBrowse.setLabel("Browse...");
				this.blankfieldImageBrowse.setLocation(new Point(408, 0));
				this.blankfieldImageBrowse.setSize(new Dimension(65, 23));
				this.blankfieldImageBrowse.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						ButtonPanel.this.parent.onBrowseBlankfieldButtonClicked();
					}
				});
			}
			return this.blankfieldImageBrowse;
		}

		
		/**
		 * Unlike the directory and log fields, this field starts with no text. Reading it before
		 * the user types returns an empty string.
		 */
		public java.awt.TextField getBlankfieldImage() {
			if (this.blankfieldImage == null) {
				this.blankfieldImage = new java.awt.TextField();
				this.blankfieldImage.setColumns(20);
				this.blankfieldImage.setSize(new Dimension(224, 23));
				this.blankfieldImage.setLocation(new Point(180, 0));
			}
			return this.blankfieldImage;
		}

		
		/**
		 * The button forwards clicks on the log-file row to the parent dialog.
		 */
		private java.awt.Button getLogFileBrowse() {
			if (this.logFileBrowse == null) {
				this.logFileBrowse = new java.awt.Button();
				this.logFileBrowse.setLabel("Browse...");
				this.logFileBrowse.setLocation(new Point(408, 30));
				this.logFileBrowse.setSize(new Dimension(65, 23));
				this.logFileBrowse.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						ButtonPanel.this.parent.onBrowseLogFileButtonClicked();
					}
				});
			}
			return this.logFileBrowse;
		}

		
		/**
		 * The placeholder "<blank if none>" is the field's real text. Until the user edits it,
		 * getText returns that string and not an empty one.
		 */
		public java.awt.TextField getLogFile() {
			if (this.logFile == null) {
				this.logFile = new java.awt.TextField();
				this.logFile.setColumns(20);
				this.logFile.setSize(new Dimension(224, 23));
				this.logFile.setText("<blank if none>");
				this.logFile.setLocation(new Point(180, 30));
			}
			return this.logFile;
		}

		
		/**
		 * This is the one label built through a lazy getter. The other labels are built inline in
		 * initialize.
		 */
		private java.awt.Label getBlankfieldImageLabel() {
			if (this.blankfieldImageLabel == null) {
				this.blankfieldImageLabel = new java.awt.Label();
				this.blankfieldImageLabel.setText("Blankfield correction image:");
				this.blankfieldImageLabel.setBounds(new java.awt.Rectangle(0,0,159,23));
			}
			return this.blankfieldImageLabel;
		}

		
		/**
		 * Moving the slider writes its value into the brown text box. That setText fires the box's
		 * text listener, which calls setValue with the same number. AWT's setValue does not raise
		 * an AdjustmentEvent, so the round trip stops after one pass instead of looping.
		 */
		public java.awt.Scrollbar getBrownThresholdSlider() {
			if (this.brownThresholdSlider == null) {
				this.brownThresholdSlider = new java.awt.Scrollbar();
				this.brownThresholdSlider.setOrientation(Scrollbar.HORIZONTAL);
				this.brownThresholdSlider.setMinimum(-100);
				this.brownThresholdSlider.setLocation(new Point(180, 120));
				this.brownThresholdSlider.setSize(new Dimension(224, 23));
				this.brownThresholdSlider.setMaximum(110);
				this.brownThresholdSlider.addAdjustmentListener(new java.awt.event.AdjustmentListener() {
					
					public void adjustmentValueChanged(java.awt.event.AdjustmentEvent e) {
						ButtonPanel.this.
								brownThresholdAdjustment.setText(
										String.valueOf(e.getValue()));
					}
				});
			}
			return this.brownThresholdSlider;
		}

		
		/**
		 * Each edit is parsed as an integer and pushed to the slider. Partial input such as "" or
		 * "-" fails to parse and is swallowed. Out-of-range numbers are clamped by
		 * Scrollbar.setValue: typing 150 moves the slider to 100, while the box keeps showing 150.
		 */
		public java.awt.TextField getBrownThresholdAdjustment() {
			if (this.brownThresholdAdjustment == null) {
				this.brownThresholdAdjustment = new java.awt.TextField();
				this.brownThresholdAdjustment.setSize(new Dimension(37, 23));
				this.brownThresholdAdjustment.setLocation(new Point(408, 120));
				this.brownThresholdAdjustment.addTextListener(new java.awt.event.TextListener() {
					
					public void textValueChanged(java.awt.event.TextEvent e) {
						try {
							int value = Integer.parseInt(ButtonPanel.this.brownThresholdAdjustment.getText());
							ButtonPanel.this.brownThresholdSlider.setValue(value);
						}
						catch (Exception e1) {
							// Non-numeric input leaves the slider unchanged.
						}
					}
				});
			}
			return this.brownThresholdAdjustment;
		}

		
		/**
		 * This slider mirrors the brown one: range -100..110 with the default visible amount of
		 * 10, giving usable values -100 to 100. Its adjustment listener copies each value into the
		 * blue text box.
		 */
		public java.awt.Scrollbar getBlueThresholdSlider() {
			if (this.blueThresholdSlider == null) {
				this.blueThresholdSlider = new java.awt.Scrollbar();
				this.blueThresholdSlider.setMinimum(-100);
				this.blueThresholdSlider.setMaximum(110);
				this.blueThresholdSlider.setSize(new Dimension(224, 23));
				this.blueThresholdSlider.setLocation(new Point(180, 150));
				this.blueThresholdSlider.setOrientation(Scrollbar.HORIZONTAL);
				this.blueThresholdSlider.addAdjustmentListener(new java.awt.event.AdjustmentListener() {
					
					public void adjustmentValueChanged(java.awt.event.AdjustmentEvent e) {
						ButtonPanel.this.
								blueThresholdAdjustment.setText(
										String.valueOf(e.getValue()));
					}
				});
			}
			return this.blueThresholdSlider;
		}

		
		/**
		 * Text edits are parsed and applied to the blue slider, which clamps out-of-range values.
		 * Unparseable text, including an empty box mid-edit, leaves the slider where it was.
		 */
		public java.awt.TextField getBlueThresholdAdjustment() {
			if (this.blueThresholdAdjustment == null) {
				this.blueThresholdAdjustment = new java.awt.TextField();
				this.blueThresholdAdjustment.setSize(new Dimension(37, 23));
				this.blueThresholdAdjustment.setLocation(new Point(408, 150));
				this.blueThresholdAdjustment.addTextListener(new java.awt.event.TextListener() {
					
					public void textValueChanged(java.awt.event.TextEvent e) {
						try {
							ButtonPanel.this.blueThresholdSlider.setValue(
							  Integer.parseInt(ButtonPanel.this.blueThresholdAdjustment.getText()));
						}
						catch (Exception e1) {
							// Non-numeric input leaves the slider unchanged.
						}
					}
				});
			}
			return this.blueThresholdAdjustment;
		}

		
		public java.awt.Checkbox getAskSampleIdentifier() {
			if (this.askSampleIdentifier == null) {
				this.askSampleIdentifier = new java.awt.Checkbox();
				this.askSampleIdentifier.setLabel("Ask sample identifier");
				this.askSampleIdentifier.setLocation(new Point(0, 270));
				this.askSampleIdentifier.setSize(new Dimension(139, 23));
			}
			return this.askSampleIdentifier;
		}

		
		/**
		 * The field starts with the literal placeholder "<blank if none>" as its text. A browse
		 * click goes to the parent rather than being handled in this panel.
		 */
		public java.awt.TextField getResultImageDirectory() {
			if (this.resultImageDirectory == null) {
				this.resultImageDirectory = new java.awt.TextField();
				this.resultImageDirectory.setColumns(20);
				this.resultImageDirectory.setLocation(new Point(180, 60));
				this.resultImageDirectory.setText("<blank if none>");
				this.resultImageDirectory.setSize(new Dimension(224, 23));
			}
			return this.resultImageDirectory;
		}

		
		/**
		 * The button forwards clicks on the result-directory row to the parent dialog.
		 */
		private java.awt.Button getResultImageDirectoryBrowse() {
			if (this.resultImageDirectoryBrowse == null) {
				this.resultImageDirectoryBrowse = new java.awt.Button();
				this.resultImageDirectoryBrowse.setLabel("Browse...");
				this.resultImageDirectoryBrowse.setLocation(new Point(408, 60));
				this.resultImageDirectoryBrowse.setSize(new Dimension(65, 23));
				this.resultImageDirectoryBrowse.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						ButtonPanel.this.parent.onBrowseResultImageDirectoryButtonClicked();
					}
				});
			}
			return this.resultImageDirectoryBrowse;
		}

		
		/**
		 * The field is 45 pixels wide, so at x = 180 it ends at 225. The unit label starts right
		 * after it at x = 227.
		 */
		public java.awt.TextField getScalePixelsPerUm() {
			if (this.scalePixelsPerUm == null) {
				this.scalePixelsPerUm = new java.awt.TextField();
				// Keep this in step with the default named in scaleUnitLabel's text.
				this.scalePixelsPerUm.setText("4.00");
				this.scalePixelsPerUm.setLocation(new Point(180, 180));
				this.scalePixelsPerUm.setSize(new Dimension(45, 23));
			}
			return this.scalePixelsPerUm;
		}

		
		/**
		 * The field starts with the literal placeholder "<blank if none>", the same as the log and
		 * result-directory fields.
		 */
		public java.awt.TextField getSourceImageCopyDirectory() {
			if (this.sourceImageCopyDirectory == null) {
				this.sourceImageCopyDirectory = new java.awt.TextField();
				this.sourceImageCopyDirectory.setColumns(20);
				this.sourceImageCopyDirectory.setSize(new Dimension(224, 23));
				this.sourceImageCopyDirectory.setText("<blank if none>");
				this.sourceImageCopyDirectory.setLocation(new Point(180, 90));
			}
			return this.sourceImageCopyDirectory;
		}

		
		/**
		 * The button forwards clicks on the source-copy row to the parent dialog.
		 */
		private java.awt.Button getSourceImageCopyDirectoryBrowse() {
			if (this.sourceImageCopyDirectoryBrowse == null) {
				this.sourceImageCopyDirectoryBrowse = new java.awt.Button();
				this.sourceImageCopyDirectoryBrowse.setLabel("Browse...");
				this.sourceImageCopyDirectoryBrowse.setLocation(new Point(408, 90));
				this.sourceImageCopyDirectoryBrowse.setSize(new Dimension(65, 23));
				this.sourceImageCopyDirectoryBrowse.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						ButtonPanel.this.
								parent.onBrowseSourceImageCopyDirectoryButtonClicked();
					}
				});
			}
			return this.sourceImageCopyDirectoryBrowse;
		}

		
		/**
		 * The default of 0.0 removes the cubic term. Each box sits just right of its "a =" style
		 * label, about 24 pixels past the label's x.
		 */
		public java.awt.TextField getResultCorrectionCoefficientA() {
			if (this.resultCorrectionCoefficientA == null) {
				this.resultCorrectionCoefficientA = new java.awt.TextField();
				this.resultCorrectionCoefficientA.setText("0.0");
				this.resultCorrectionCoefficientA.setLocation(new Point(204, 240));
				this.resultCorrectionCoefficientA.setSize(new Dimension(35, 23));
			}
			return this.resultCorrectionCoefficientA;
		}

		
		/**
		 * The default of 0.0 removes the squared term.
		 */
		public java.awt.TextField getResultCorrectionCoefficientB() {
			if (this.resultCorrectionCoefficientB == null) {
				this.resultCorrectionCoefficientB = new java.awt.TextField();
				this.resultCorrectionCoefficientB.setText("0.0");
				this.resultCorrectionCoefficientB.setLocation(new Point(270, 240));
				this.resultCorrectionCoefficientB.setSize(new Dimension(35, 23));
			}
			return this.resultCorrectionCoefficientB;
		}

		
		/**
		 * This box is the only coefficient that defaults to 1.0. That keeps the linear term as x
		 * itself, so the default equation passes values through unchanged.
		 */
		public java.awt.TextField getResultCorrectionCoefficientC() {
			if (this.resultCorrectionCoefficientC == null) {
				this.resultCorrectionCoefficientC = new java.awt.TextField();
				this.resultCorrectionCoefficientC.setText("1.0");
				this.resultCorrectionCoefficientC.setSize(new Dimension(35, 23));
				this.resultCorrectionCoefficientC.setLocation(new Point(336, 240));
			}
			return this.resultCorrectionCoefficientC;
		}

		
		/**
		 * The default of 0.0 gives the equation no constant offset.
		 */
		public java.awt.TextField getResultCorrectionCoefficientD() {
			if (this.resultCorrectionCoefficientD == null) {
				this.resultCorrectionCoefficientD = new java.awt.TextField();
				this.resultCorrectionCoefficientD.setText("0.0");
				this.resultCorrectionCoefficientD.setLocation(new Point(402, 240));
				this.resultCorrectionCoefficientD.setSize(new Dimension(31, 23));
			}
			return this.resultCorrectionCoefficientD;
		}
	}
