// Stand-in for the app that the launcher loads: Starter calls initArgs with the start entry's
// params, then start with a new stage. Its window shows the arguments it was given.
package demo;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class DemoApp extends Application
{
	static String[] s_args = new String[0];

	public static void initArgs(String[] args)
	{
		s_args = args;
	}

	@Override
	public void start(Stage stage)
	{
		stage.setTitle("Demo app");
		stage.setScene(new Scene(new Label("Demo app started with arguments: " + String.join(" ", s_args)), 480, 120));
		stage.show();
	}
}
