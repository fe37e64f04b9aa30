/*
 * Shows the exams of the question pool as a tree: a hidden-label root, one node per exam and one
 * child per category of that exam. The user picks exams or categories, and the selection is turned
 * into a question pool. getExamsTree builds and sorts the nodes, and buildSelectionPanel adds
 * selection, collapse, rendering and tooltip behaviour. The renderer reads per-category counts
 * from examCategoryCountCache, which is filled in the constructor and rebuilt by
 * choosableQuestionsChanged; per-exam counts are read live. getSelectedQuestions merges the pools
 * of all selected paths, and getSelectedQuestionsCount counts that merged pool.
 */
package de.galdalio.trainer.dialogs.selection;

import com.jgoodies.uif_lite.component.Factory;
import com.jquizengine.questions.Category;
import com.jquizengine.questions.Exam;
import com.jquizengine.questions.TitledQuestionGroup;
import com.jquizengine.questions.collection.QuestionPool;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerModel;
import de.galdalio.trainer.dialogs.GaldalioInternalFrame;
import de.galdalio.trainer.util.TrainerTextResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExamSelection extends AbstractSelectionDialog {

	private JTree tree;
	/**
	 * Outer key is an exam, inner map is each of its categories with the number of currently
	 * choosable questions in it; the renderer depends on every exam/category pair in the tree
	 * having an entry here.
	 */
	private Map<Exam, Map<Category, Integer>> examCategoryCountCache;
	private static final Logger logger = LoggerFactory
			.getLogger(ExamSelection.class);

	public ExamSelection(final TrainerFrame parent, final TrainerModel model,
			final Map<TrainerFrame.Actions, Action> actionMap,
			final QuestionPool allQuestions) {
		super(parent, model, actionMap, allQuestions);
		// Fills the count cache so category nodes have numbers to show when the tree is first
		// painted.
		updateExamCategoryCountCache();
	}

	@Override
	protected boolean showCardBoxPanel() {
		return false;
	}

	@Override
	protected boolean showCardBoxFilterOption() {
		// Text question pools offer neither the card-box filter nor exam mode, so both options
		// follow the same check.
		return !isTextQuestionPool();
	}

	@Override
	protected boolean showExamMode() {
		return !isTextQuestionPool();
	}

	@Override
	protected boolean showICU() {
		return true;
	}

	@Override
	protected boolean isTotalDependsOnFilter() {
		return false;
	}

	@Override
	protected boolean showCategoryColors() {
		return false;
	}

	@Override
	protected String getExplanationMessageKey() {
		return "showExamSelectionExplanationMessage";
	}

	@Override
	protected GaldalioInternalFrame buildSelectionPanel() {
		final GaldalioInternalFrame panel = new GaldalioInternalFrame(TrainerTextResources.getString("EXAM_SELECTION_TITLE_EXAMS"),
				new BorderLayout());
		final JPanel content = panel.getContent();

		content.setBorder(BorderFactory.createEmptyBorder());
		tree = getExamsTree();
		tree.setBorder(BorderFactory.createEmptyBorder(2, 4, 0, 2));
		tree.setRootVisible(true);

		// expand nodes holding plain strings
		for (int i = 0; i < tree.getRowCount(); i++) {
			final TreePath nodePath = tree.getPathForRow(i);
			final Object o = nodePath.getLastPathComponent();
			if (!(o instanceof DefaultMutableTreeNode)) {
				continue;
			}
			final DefaultMutableTreeNode node = (DefaultMutableTreeNode) o;
			if (node.getUserObject() instanceof String) {
				tree.expandRow(i);
			}
		}

		// The leaf model is installed first so that the discontiguous mode set next applies to it
		// rather than to the replaced default model.
		tree.setSelectionModel(new LeafSelectionModel());
		tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.addTreeSelectionListener(new TreeSelectionListener() {

			@Override
			public void valueChanged(final TreeSelectionEvent e) {
				// The lead path is null when the selection is cleared, and scrollPathToVisible
				// then does nothing, so selectionChanged still runs.
				final TreePath newTreePath = e.getNewLeadSelectionPath();
				tree.scrollPathToVisible(newTreePath);
				selectionChanged();
			}
		});
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {

			@Override
			public void treeWillExpand(final TreeExpansionEvent event)
					throws ExpandVetoException {
				// noop
			}

			@Override
			public void treeWillCollapse(final TreeExpansionEvent event)
					throws ExpandVetoException {
				// Only the root's path has no parent path, so vetoing here keeps the list of exams
				// always visible while exams themselves can still collapse.
				if (event.getPath().getParentPath() == null) {
					// don't allow root to collapse
					throw new ExpandVetoException(event);
				}
			}
		});
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(final JTree tree,
					Object value, final boolean sel, final boolean expanded,
					boolean leaf, final int row, final boolean hasFocus) {

				boolean isEnabled = true;
				if (value instanceof DefaultMutableTreeNode) {

					final DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
					// Only exam and category nodes get a count label; other nodes, such as the
					// root, are drawn with their plain user object.
					if (node.getUserObject() instanceof TitledQuestionGroup) {
						int count = 0;
						String name = "";
						if (node.getUserObject() instanceof Exam) {
							final Exam exam = (Exam) node.getUserObject();
							count = getChoosableQuestions()
									.getQuestionCountForGroup(exam);
							name = exam.getTitle();
							// Forcing leaf makes exam nodes draw with the leaf icon even though
							// they have category children.
							leaf = true;
						} else if (node.getUserObject() instanceof Category) {
							final Category category = (Category) node
									.getUserObject();

							if (node.getParent() instanceof DefaultMutableTreeNode) {
								final DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node
										.getParent();
								if (parentNode.getUserObject() instanceof Exam) {
									final Exam exam = (Exam) parentNode
											.getUserObject();
									count = examCategoryCountCache.get(exam)
											.get(category);
									name = category.getTitle();
								}
							}
						}
						// For example, a category titled Algebra with 3 choosable questions shows
						// as "Algebra (3)"; with 0 it shows "Algebra (0)" and is drawn disabled.
						value = name + " (" + count + ")";
						isEnabled = !(count < 1);
					}
				}
				final DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) super
						.getTreeCellRendererComponent(tree, value, sel,
								expanded, leaf, row, hasFocus);

				renderer.setEnabled(isEnabled);

				// Alpha 0 makes unselected rows transparent, so the gradient background behind the
				// non-opaque tree and scroll pane shows through.
				renderer.setBackgroundNonSelectionColor(new Color(0, 0, 0,
						0));
				return renderer;
			}
		});

		if (Boolean.TRUE.equals(UIManager.getDefaults()
				.get("useGradientBackground"))) {
			tree.setOpaque(false);
		}

		ToolTipManager.sharedInstance().registerComponent(tree);
		// Every row shows the same tooltip, because the tree built in getExamsTree ignores the
		// mouse position.
		tree.setToolTipText(getSelectionToolTipText());

		final JScrollPane scrollPane = Factory.createStrippedScrollPane(tree);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		content.add(scrollPane);

		return panel;
	}

	private JTree getExamsTree() {
		// The root node has no user object; setRootVisible later shows it as an empty row at the
		// top.
		final DefaultMutableTreeNode top = new DefaultMutableTreeNode();

		final ArrayList<Exam> examList = new ArrayList<Exam>(getAllExams());

		// text pools alphabetically, others from new to old
		if (isTextQuestionPool()) {
			Collections.sort(examList, new Comparator<Exam>() {
				@Override
				public int compare(final Exam o1, final Exam o2) {
					return o1.getTitle().compareToIgnoreCase(o2.getTitle());
				}
			});
		} else {
			Collections.sort(examList, new Comparator<Exam>() {
				@Override
				public int compare(final Exam exam1, final Exam exam2) {
					// Years are the last word of the title and are compared as strings, then
					// negated, so "2016" sorts before "2015".
					int r = getYear(exam1).compareTo(getYear(exam2)) * -1;
					if (r == 0) {
						// Within the same year, Herbst sorts first: exam1 "Herbst 2015" against
						// exam2 "Frühjahr 2015" gives Boolean.compare(false, true) = -1, so exam1
						// comes first.
						r = Boolean.compare("Herbst".equals(getMonth(exam2)), "Herbst".equals(getMonth(exam1)));
					}
					return r;
				}

				private String getYear(final Exam exam) {
					// Titles of non-text pools are expected to have at least two space-separated
					// words, ending with month and year; getMonth indexes the second-to-last word.
					final String[] split = exam.getTitle().split(" ");
					return split[split.length - 1];
				}

				private String getMonth(final Exam exam) {
					final String[] split = exam.getTitle().split(" ");
					return split[split.length - 2];
				}
			});
		}

		for (final Exam exam : examList) {
			final DefaultMutableTreeNode master = new DefaultMutableTreeNode(
					exam);
			top.add(master);

			final ArrayList<Category> catList = new ArrayList<Category>(
					getCategoriesForExam(exam));
			// Categories are ordered by their own natural ordering, so Category must be
			// Comparable.
			Collections.sort(catList);
			for (final Category cat : catList) {
				final DefaultMutableTreeNode child = new DefaultMutableTreeNode(
						cat);
				master.add(child);
			}
		}

		return new JTree(top) {

			@Override
			public String getToolTipText(final MouseEvent evt) {
				// JComponent.setToolTipText stores its text under the "ToolTipText" client
				// property, so this returns the one text set in buildSelectionPanel regardless of
				// the event.
				return (String) super.getClientProperty("ToolTipText");
			}
		};
	}

	@Override
	protected final void choosableQuestionsChanged() {
		// The renderer reads category counts only from the cache, so it must be rebuilt before the
		// repaint or the old numbers would stay visible.
		updateExamCategoryCountCache();
		tree.revalidate();
		tree.repaint();
	}

	@Override
	protected final QuestionPool getSelectedQuestions() {

		// The empty pool comes from the choosable questions, so the result has the same pool type
		// as the source it is filled from.
		final QuestionPool newQuestionPool = getChoosableQuestions()
				.getEmptyQuestionPool();
		if (tree.getSelectionPaths() == null) {
			// With no selection the result is null rather than the empty pool;
			// getSelectedQuestionsCount maps that to 0.
			return null;
		}

		final TreePath[] paths = tree.getSelectionPaths();
		for (final TreePath treePath : paths) {
			final Object lastPath = treePath.getLastPathComponent();
			if (!(lastPath instanceof DefaultMutableTreeNode)) {
				continue;
			}

			final DefaultMutableTreeNode node = (DefaultMutableTreeNode) lastPath;
			final Object lastNode = node.getUserObject();
			if (lastNode instanceof Exam) {
				final Exam exam = (Exam) lastNode;
				newQuestionPool.addAllQuestions(getChoosableQuestions()
						.getQuestionPoolForExam(exam).getQuestions());
				continue;
			}

			if (lastNode instanceof Category) {
				final Category category = (Category) lastNode;
				// Category nodes are always children of exam nodes in this tree, so the parent's
				// user object is taken as the exam whose filtered pool is narrowed to the
				// category.
				final Exam exam = (Exam) ((DefaultMutableTreeNode) node
						.getParent()).getUserObject();
				newQuestionPool.addAllQuestions(getChoosableQuestions()
						.getQuestionPoolForExam(exam)
						.getQuestionPoolForCategory(category).getQuestions());
			}

		}
		return newQuestionPool;
	}
	@Override
	protected int getSelectedQuestionsCount() {

		// The count is found by building the full merged pool, so each call repeats the work of
		// getSelectedQuestions.
		final QuestionPool q = getSelectedQuestions();
		if (q == null) {
			return 0;
		}
		return q.getQuestionCount();
	}

	/**
	 * Creates/updates & caches the number of questions available for each
	 * category for each exam
	 */
	private void updateExamCategoryCountCache() {
		// A new map replaces the old one instead of being cleared, so a renderer call during the
		// rebuild still sees a complete map.
		examCategoryCountCache = new HashMap<Exam, Map<Category, Integer>>();
		for (final Exam exam : getAllExams()) {
			final Map<Category, Integer> examMap = new HashMap<Category, Integer>();

			final Set<Category> allCategories = getCategoriesForExam(exam);
			// Counts come from the exam's share of the choosable, filtered questions rather than
			// from all questions, so they change when the filter changes.
			final QuestionPool filterdQuestionPool = getChoosableQuestions()
					.getQuestionPoolForExam(exam);

			for (final Category category : allCategories) {
				examMap.put(category, filterdQuestionPool
						.getQuestionCountForCategory(category));
			}
			examCategoryCountCache.put(exam, examMap);
		}
	}

	@Override
	protected String getSelectionToolTipText() {
		return getSelectionToolTiptextImpl("SELECTION_LABEL_EXAM_SELECTION_EXPLANATION");
	}

	/**
	 * Selection model that drops the root node from any selection
	 */
	private static class LeafSelectionModel extends DefaultTreeSelectionModel {
		@Override
		public void setSelectionPaths(final TreePath[] paths) {
			// Both set and add pass through the same filter, so no path the filter rejects can
			// enter the selection by either route.
			super.setSelectionPaths(getLeafTreePaths(paths));
		}

		@Override
		public void addSelectionPaths(final TreePath[] paths) {
			super.addSelectionPaths(getLeafTreePaths(paths));
		}

		private TreePath[] getLeafTreePaths(final TreePath[] paths) {
			final ArrayList<TreePath> newPaths = new ArrayList<TreePath>();

			for (final TreePath path : paths) {
				final Object lastNode = path.getLastPathComponent();
				if (!(lastNode instanceof DefaultMutableTreeNode)) {
					continue;
				}
				final DefaultMutableTreeNode node = (DefaultMutableTreeNode) lastNode;
				// Exam nodes are kept; any other node is kept only if it has a parent, which drops
				// the root because its parent is null.
				if (node.getUserObject() instanceof Exam) {
					newPaths.add(path);
				} else if (node.getParent() instanceof DefaultMutableTreeNode) {
					newPaths.add(path);
				}
			}
			// If every path is rejected, an empty array is passed on, which leaves the selection
			// empty.
			return newPaths.toArray(new TreePath[newPaths.size()]);
		}

	}

}
