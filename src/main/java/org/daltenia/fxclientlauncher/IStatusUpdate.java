package org.daltenia.fxclientlauncher;

/**
 * Interface for updating the status info on the launcher.
 */
public interface IStatusUpdate
{
	/**
	 * Update the major status.
	 */
	public void updateStatus(String status);

	/**
	 * Update the status by a problem.
	 */
	public void updateStatusProblem(String problem);

	/**
	 * Update the detail.
	 * 
	 * @param detail
	 *          the technical detail
	 * @param progressStatusValue
	 *          a value 0.0 .. 1.0 telling about the progress we have
	 */
	public void updateDetail(String detail, double progressStatusValue);

	/**
	 * Close the launcher.
	 */
	public void closeLauncher();

}
