package org.daltenia.fxclientlauncher;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.daltenia.fxclientlauncher.log.CLog;

/**
 * Start of the launcher, as the scripts in bin/ start it in the client root folder:
 * java -cp ... org.daltenia.fxclientlauncher.Launch ["startid"]. It shows the launcher window,
 * loads app, Java and launcher, writes the scripts and starts the app in this JVM. It does not
 * extend Application: on Java 17 the java launcher refuses such a main class when JavaFX is not on
 * the module path, so the toolkit is started by Platform.startup instead.
 */
public class Launch implements IStatusUpdate
{
	String m_clientRootDirectory;
	String m_appStartid;
	Stage m_stage;
	Label m_status;
	Label m_detail;
	Label m_problem;
	ProgressBar m_progress;

	public static void main(String[] args)
	{
		String clientRootDirectory = System.getProperty("user.dir");
		CLog.initialize(clientRootDirectory);
		Launch launch = new Launch();
		launch.m_clientRootDirectory = clientRootDirectory;
		if (args.length > 0)
			launch.m_appStartid = args[0];
		Platform.startup(launch::showWindow);
	}

	/**
	 * Shows the launcher window, then loads and starts the app off the JavaFX thread.
	 */
	void showWindow()
	{
		m_status = new Label();
		m_status.setWrapText(true);
		m_detail = new Label();
		m_problem = new Label();
		m_problem.setTextFill(Color.RED);
		m_problem.setWrapText(true);
		m_progress = new ProgressBar(0);
		m_progress.setMaxWidth(Double.MAX_VALUE);
		VBox box = new VBox(8, m_status, m_detail, m_progress, m_problem);
		box.setPadding(new Insets(12));
		m_stage = new Stage();
		m_stage.setTitle("Launcher");
		m_stage.setScene(new Scene(box, 560, 160));
		m_stage.show();
		new Thread(this::load, "Loader").start();
	}

	void load()
	{
		try
		{
			LaunchConfig launchConfig = new LaunchConfig();
			Loader loader = new Loader(launchConfig.getAppConfigUrl(), m_appStartid, m_clientRootDirectory, this, launchConfig);
			Loader.LoadAppResult result = loader.loadApp();
			// loadApp has already told why on the window
			if (result == null)
				return;
			AppConfig appConfig = result.getAppConfig();
			loader.loadJava(appConfig);
			loader.loadLauncher(appConfig);
			loader.createScripts(appConfig);
			new Starter(this, m_clientRootDirectory, appConfig, m_appStartid).start();
		}
		catch (Throwable t)
		{
			CLog.L.log(CLog.LL_ERR, "Problem when launching", t);
			updateStatusProblem("Problem when launching: " + t.toString());
		}
	}

	@Override
	public void updateStatus(String status)
	{
		CLog.L.log(CLog.LL_INF, status);
		Platform.runLater(() -> m_status.setText(status));
	}

	@Override
	public void updateStatusProblem(String problem)
	{
		CLog.L.log(CLog.LL_ERR, problem);
		Platform.runLater(() -> m_problem.setText(problem));
	}

	@Override
	public void updateDetail(String detail, double progressStatusValue)
	{
		CLog.L.log(CLog.LL_INF, detail);
		Platform.runLater(() ->
		{
			m_detail.setText(detail);
			m_progress.setProgress(progressStatusValue);
		});
	}

	@Override
	public void closeLauncher()
	{
		Platform.runLater(() -> m_stage.close());
	}
}
