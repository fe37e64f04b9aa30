/*
 * A Swing timer that, on each tick, writes prefix + quiz stopwatch time + suffix into every
 * registered label, showing either elapsed time or a countdown against the quiz time limit. Each
 * tick flips a hide flag, and once the stopwatch runs past the question time limit, every second
 * tick blanks the time, so it blinks. stop() re-renders once if the last tick blanked the time.
 * More labels, each with its own texts, join via addLabel.
 */
package de.galdalio.trainer.dialogs.quiz;

import com.jquizengine.quiz.Quiz;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.Timer;

public class QuizTitleClock extends Timer {

	private static final long serialVersionUID = -3202515507469040832L;
	private ClockActionListener clockActionListener;
	
	public QuizTitleClock(int delay, Quiz model, JLabel defaultLabel, String preTxt, String postTxt, long timeLimit, boolean countdown) { 
		// The listener is passed as null here because it can only be built after super() returns.
		super(delay, null);
		clockActionListener = new ClockActionListener(model, defaultLabel, preTxt, postTxt, timeLimit, countdown); 
		addActionListener(clockActionListener);
	}
	
	@Override
	public void stop() {
		super.stop();
		
		if(this.clockActionListener.isHidingTime()) {
			this.clockActionListener.performClockUpdate();		// show the time again if it is currently blinked out
		}
	}
	
	public void addLabel(JLabel l, String preTxt, String postTxt) {
		this.clockActionListener.addLabel(l, preTxt, postTxt);
	}
	
	
	private static class ClockActionListener implements ActionListener {
		
		private Quiz model;
		private long questionTimeLimit;
		private boolean doCountdown;
		private boolean hideTime;
		private String time;
		/**
		 * Keyed by label, so adding the same label again replaces its prefix and suffix instead of
		 * updating it twice.
		 */
		private HashMap<JLabel, ClockStringTuple> clockStringMap = new HashMap<JLabel, ClockStringTuple>();
		
		public ClockActionListener(Quiz model, JLabel defaultLabel, String preTxt, String postTxt, long questionTimeLimit, boolean doCountdown) {
			super();
			this.model = model;
			this.questionTimeLimit = questionTimeLimit;
			this.doCountdown = doCountdown;
			this.clockStringMap.put(defaultLabel, new ClockStringTuple(preTxt, postTxt));
		} 
		
		@Override
		public void actionPerformed(ActionEvent e) {
			performClockUpdate();
		}
		
		public boolean isHidingTime() {
			return hideTime;
		}
		
		public void performClockUpdate() {
			
			// The flag flips on every call, so a call from stop() while hidden shows the time
			// again. Below the limit the flag still toggles, but the time is always shown.
			hideTime = !hideTime;
			
			if(model.getStopwatch().isRunning() &&
					model.isQuestionsTimeLimitExceeded(this.questionTimeLimit, true) &&
					hideTime) {
				time = "";
			}
			else {
				if(this.doCountdown) {
					time = model.getStopwatch().getOverallTimeTakenString(this.model.getQuizTimeLimit(this.questionTimeLimit) + 999L);
				}
				else {
					time = model.getStopwatch().getOverallTimeTakenString();
				}
			}
			
			for(JLabel label : clockStringMap.keySet()) {
				String origText = label.getText();
				String newText = clockStringMap.get(label).prefix + time + clockStringMap.get(label).postfix;
				// Read before setText, so this is the size of the old, longer text.
				Dimension dim = label.getPreferredSize();
				if(origText.length() > newText.length()) label.setMinimumSize(dim);		// keep the label from shrinking when the text gets shorter
				label.setText(newText);
			}
		}

		public void addLabel(JLabel label, String preTxt, String postTxt) {
			this.clockStringMap.put(label, new ClockStringTuple(preTxt, postTxt));
		}
	}
	
	/**
	 * Per-label text placed around the time string.
	 */
	private static class ClockStringTuple {
		String prefix;
		String postfix;
		
		ClockStringTuple(String prefix, String postfix) {
			this.prefix = prefix;
			this.postfix = postfix;
		}
	}
	
}
