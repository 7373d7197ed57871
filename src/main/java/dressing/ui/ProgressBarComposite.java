package dressing.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * The progress bar of the window's trim: a task name and a bar counting done tasks. Its methods may
 * be called from any thread (the 3D view and the exporters call them from theirs).
 */
public class ProgressBarComposite extends Composite {

	private final Label lblTask;
	private final ProgressBar progressBar;

	public ProgressBarComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		setLayout(layout);
		lblTask = new Label(this, SWT.NONE);
		GridData gdLabel = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gdLabel.widthHint = 250;
		lblTask.setLayoutData(gdLabel);
		progressBar = new ProgressBar(this, SWT.SMOOTH | SWT.HORIZONTAL);
		GridData gdBar = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gdBar.widthHint = 200;
		progressBar.setLayoutData(gdBar);
		progressBar.setMinimum(0);
		progressBar.setMaximum(1);
	}

	/** Starts counting the given number of tasks from zero. */
	public void setTasksCount(int tasks) {
		inUi(() -> {
			progressBar.setMaximum(Math.max(1, tasks));
			progressBar.setSelection(0);
		});
	}

	/** Counts steps more tasks done; the task name is cleared once all are done. */
	public void advance(int steps) {
		inUi(() -> {
			int value = Math.min(progressBar.getMaximum(), progressBar.getSelection() + steps);
			progressBar.setSelection(value);
			if (value >= progressBar.getMaximum()) {
				lblTask.setText("");
			}
		});
	}

	public void setTask(String taskName) {
		inUi(() -> lblTask.setText(taskName == null ? "" : taskName));
	}

	private void inUi(Runnable runnable) {
		if (isDisposed()) {
			return;
		}
		getDisplay().asyncExec(() -> {
			if (!isDisposed()) {
				runnable.run();
			}
		});
	}
}
