/*
 * Builds an HTML kitchen report for the current project, writes it with a helper script into the
 * project's "reporting" folder, and opens it in the browser through a local Jetty server. execute
 * runs these steps in order: bind, generate, export, write the script, restart the server, browse.
 * Two seconds later it registers DevisServlet at "/api/article" and hands it this report.
 * canExecute enables the command only when a project is open and a Room3DScreen is shown.
 */
package dressing.handlers.reporting;

import com.gardaria.zaldalix.services.IProjectService;

import dressing.model.ZaldaLixProject;

import melrorio.scenes.Scene;
import melrorio.screens.room3d.Room3DScreen;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import reporting.htmlReporting.DevisServlet;
import reporting.htmlReporting.JettyServer;
import reporting.htmlReporting.SingleDocKitchenReport;

public class GenerateKitchenReportHandler {
	@Inject
	IProjectService projectService;
	@Execute
	public void execute(Shell shell) {
		// get() throws when no project is open; canExecute enables the command only when one is
		// present.
		ZaldaLixProject project = (ZaldaLixProject) projectService.getCurrentProject().get();
		SingleDocKitchenReport report = new SingleDocKitchenReport(project);
		report.setShell(shell);
		// If binding fails, an error dialog is shown and the method returns before anything is
		// written or served.
		try {
			report.bind();
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openError(shell, "erreur lors de création de rapport", e.getMessage());
			return;
		}
		report.generate(false);
		// The HTML and script_api.js both go into this folder, which the server is then restarted
		// on.
		String reportFolder = project.getProjectDirectory() + File.separator + "reporting";
		report.export(reportFolder + File.separator + "report.html");
		
		
		writeScriptFile(reportFolder);
		
		try {
			JettyServer.getInstance().restart(reportFolder);
			// The URL is fixed to port 8080 and to "report.html" at the root, matching the file
			// name exported above.
			URI url=new URI("http://localhost:8080/report.html");
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				Desktop.getDesktop().browse(url);
			
			// The task runs once, 2000 ms after scheduling, on the timer's own thread, so the API
			// endpoint appears only after the browser has been opened.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					
					JettyServer.getInstance().registerServlet(DevisServlet.class, "/api/article");
					// The report is passed through a static setter, so the servlet works on the
					// report from the most recent execute.
					DevisServlet.setReport(report);
				}
			}, 2000);
			
		
		} catch (URISyntaxException | IOException e) {
		
			e.printStackTrace();
		}
		
	
		
		
	}
	/**
	 * The script posts the six input values as JSON to "/api/article" and reloads the page on
	 * success. FileOutputStream truncates any existing file, so each run overwrites the script,
	 * and write errors are only printed.
	 */
	private void writeScriptFile(String reportFolder) {
		// Client-side script that posts new articles to the report API
		String script = """
				\t\t// Add event listener to the "ajouter" button
				\t\tdocument.getElementById("add-btn").addEventListener("click", function(event) {
				\t\t// Prevent default behavior (optional, depending on your needs)
				\t\tevent.preventDefault();

				    // Capture the input values
				    const data = {
				        center: document.getElementById("input-center").value,
				        reference: document.getElementById("input-reference").value,
				        designation: document.getElementById("input-designation").value,
				        quantity: document.getElementById("input-qty").value,
				        price: document.getElementById("input-price").value,
				        remise: document.getElementById("input-remise").value
				    };

				    // Send the data to the API using Fetch API
				    fetch("/api/article", { // Replace this with your actual API endpoint
				        method: "POST",
				        headers: {
				            "Content-Type": "application/json"
				        },
				        body: JSON.stringify(data)
				    })
				    .then(response => response.json())
				    .then(data => {
				        location.reload();
				         document.getElementById("input-center").value = "";
				         document.getElementById("input-reference").value = "";
				         document.getElementById("input-designation").value = "";
				         document.getElementById("input-qty").value = "";
				         document.getElementById("input-price").value = "";
				         document.getElementById("input-remise").value = "";
				        console.log("Success:", data);
				        // You can handle updating the UI here
				    })
				    .catch(error => {
				        console.error("Error:", error);
				    });
				});
				""";
		File file = new File(reportFolder + File.separator + "script_api.js");
		try {
			
			// Creates the reporting folder in case it does not exist yet.
			file.getParentFile().mkdirs();
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(script.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	@CanExecute
	public boolean canExecute() {
		if(projectService.getCurrentProject().isPresent() && Scene.game.getScreen() instanceof Room3DScreen)
			return true;
		return false;
	}
}
