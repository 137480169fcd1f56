package com.melnevo.ide.eclipse.precommit.part;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.LegacyPreCommitResult;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsListener;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsStore;
import com.melnevo.ide.eclipse.util.viewers.WaitingTreeNode;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeNodeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;

public class PreCommitResultsPart implements IPreCommitResultsListener {

	/** Index of the column that shows the findings. */
	static final int FINDINGS_COLUMN_INDEX = 0;

	/** Index of the column that shows the category of findings. */
	static final int CATEGORY_COLUMN_INDEX = 1;

	/** Index of the column that shows the group of a finding. */
	static final int GROUP_COLUMN_INDEX = 2;

	/** Index of the column that shows the lines of a finding. */
	static final int LINES_COLUMN_INDEX = 3;

	/**
	 * Order is priority: handleOpen executes only the first command whose handler can execute.
	 */
	private static final ImmutableList<String> COMMANDS_ON_OPEN = ImmutableList.of(
			"com.melnevo.ide.eclipse.commands.openFindingInEditor",
			"com.melnevo.ide.eclipse.commands.openRemoteResourceInBrowser"
	);

	private final UISynchronize uiThread;
	private final ECommandService commandService;
	private final EHandlerService handlerService;
	private final EMenuService menuService;
	private final ESelectionService selectionService;

	private final IPreCommitResultsStore preCommitResultsStore;

	/**
	 * Written from listener callbacks and read inside UI runnables, hence concurrent. It holds one
	 * root node per slot, and every later callback replaces that slot's node.
	 */
	private final ConcurrentMap<TargetSlot, TreeNode> model = new ConcurrentHashMap<>();
	private TreeViewer treeViewer;

	@Inject
	public PreCommitResultsPart(UISynchronize uiThread, ECommandService commandService, EHandlerService handlerService,
			EMenuService menuService, ESelectionService selectionService, IServiceRegistry serviceRegistry) {
		this.uiThread = uiThread;
		this.commandService = commandService;
		this.handlerService = handlerService;
		this.menuService = menuService;
		this.selectionService = selectionService;

		this.preCommitResultsStore = serviceRegistry.getService(IPreCommitResultsStore.class);
	}

	@PostConstruct
	public void onOpen(Composite parent, ISharedImages sharedImages) {
		// Apply Eclipse layout guidelines. Just to follow them.
		Composite container = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(container);
		GridLayoutFactory.fillDefaults().applyTo(container);

		// Create the tree viewer that shows the data in nicely formatted columns
		treeViewer = createTreeViewer(container, sharedImages);

		// Make sure the layout propagates the dialog font properly.
		Dialog.applyDialogFont(container);

		// The listener is registered before stored slots are replayed, so a result that finishes
		// during the replay still reaches this part; model.put by slot makes the repeated delivery
		// harmless.
		preCommitResultsStore.addListener(this);
		for (TargetSlot slot : preCommitResultsStore.getStoredSlots()) {
			preCommitAnalysisStarted(slot);
			// A stored result that is still loading leaves the slot's waiting node in place,
			// because preCommitAnalysisFinished returns early for it.
			preCommitAnalysisFinished(slot, preCommitResultsStore.getResult(slot));
		}
	}

	private TreeViewer createTreeViewer(Composite container, ISharedImages sharedImages) {
		TreeViewer treeViewer = new TreeViewer(container);

		Tree tree = treeViewer.getTree();
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);

		// Create the columns
		String[] columnNames = new String[]{"Findings", "Category", "Group", "Lines"};
		int[] columnSizes = new int[]{600, 200, 200, 200};
		// The index i is also the column index the label provider receives, so it must match the
		// *_COLUMN_INDEX constants, and columnNames needs at least as many entries.
		for (int i = 0; i < columnSizes.length; i++) {
			TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.LEFT);
			column.setLabelProvider(
					new DelegatingStyledCellLabelProvider(new PreCommitResultsLabelProvider(sharedImages, i)));

			tree.getColumn(i).setText(columnNames[i]);
			tree.getColumn(i).setWidth(columnSizes[i]);
		}

		GridDataFactory.fillDefaults().grab(true, true).applyTo(treeViewer.getControl());

		ColumnViewerToolTipSupport.enableFor(treeViewer);

		treeViewer.addSelectionChangedListener(forwardSelectionChangeTo(selectionService::setSelection));
		treeViewer.addPostSelectionChangedListener(forwardSelectionChangeTo(selectionService::setPostSelection));
		treeViewer.addOpenListener(forwardOpenTo(this::handleOpen));

		menuService.registerContextMenu(treeViewer.getControl(),
				"com.melnevo.ide.eclipse.popupMenu.preCommitResults#PopupMenu");

		// Provide the model content to the viewer
		treeViewer.setContentProvider(new TreeNodeContentProvider());
		// Sorts siblings, so the display order does not depend on the map's iteration order.
		treeViewer.setComparator(new ViewerComparator());
		// The model is still empty here; stored slots are added after the listener is registered
		// in onOpen.
		treeViewer.setInput(model.values().toArray(new TreeNode[0]));

		return treeViewer;
	}

	private static ISelectionChangedListener forwardSelectionChangeTo(Consumer<Object> consumer) {
		// Only the value of the first selected node is forwarded; an empty selection or a null
		// value forwards nothing.
		return event -> getSelectedValue(event.getSelection()).ifPresent(consumer::accept);
	}

	private static IOpenListener forwardOpenTo(Consumer<Object> consumer) {
		return event -> getSelectedValue(event.getSelection()).ifPresent(consumer::accept);
	}

	private void handleOpen(Object selection) {
		/*
		 * This is called when the user takes an action on the element that should "open" it, e.g., double-click. It is
		 * a little hacky, but we simply go over all the commands that could handle the opening and try to execute the
		 * first that can be executed in this context. A more elegant solution would for example be to hook up dynamic
		 * menu contributions and provide the user with a nice menu to select the action explicitly. But in either case,
		 * this works for now.
		 */
		for (String commandId : COMMANDS_ON_OPEN) {
			ParameterizedCommand command = commandService.createCommand(commandId, Collections.emptyMap());
			if (handlerService.canExecute(command)) {
				handlerService.executeHandler(command);
				break;
			}
		}
	}

	private static Optional<Object> getSelectedValue(ISelection selection) {
		// Assumes a structured selection of TreeNode elements; any other type fails with
		// ClassCastException.
		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		if (structuredSelection.isEmpty()) {
			return Optional.empty();
		}
		TreeNode treeNode = (TreeNode) structuredSelection.getFirstElement();
		Object value = treeNode.getValue();
		return Optional.ofNullable(value);
	}

	@PreDestroy
	public void onClose() {
		// Stops the store from calling back into this part once it is disposed.
		preCommitResultsStore.removeListener(this);
	}

	@Focus
	public void onFocus() {
		treeViewer.getControl().setFocus();
	}

	@Override
	public void preCommitAnalysisStarted(TargetSlot slot) {
		// Replaces any earlier result shown for this slot.
		model.put(slot, new WaitingTreeNode(slot));
		refreshAndExpandTreeViewer();
	}

	@Override
	public void preCommitAnalysisFinished(TargetSlot slot, LegacyPreCommitResult result) {
		// No refresh here, so the waiting node stays visible until a finished result arrives.
		if (result.isStillLoading()) {
			// TODO Not sure if we need to propagate this information to the UI
			return;
		}
		model.put(slot, buildSlotSubtree(slot, result.getFindingUpdates()));
		refreshAndExpandTreeViewer();
	}

	private void refreshAndExpandTreeViewer() {
		// The viewer is touched only on the UI thread. Each run takes a fresh snapshot of all slot
		// roots, so several queued refreshes all end in the latest state.
		uiThread.asyncExec(() -> {
			if (treeViewer.getControl().isDisposed()) {
				return;
			}
			treeViewer.setInput(model.values().toArray(new TreeNode[0]));
			treeViewer.expandAll();
		});
	}

	/** Transforms the pre-commit results into the data model shown in the tree viewer. */
	private static TreeNode buildSlotSubtree(TargetSlot slot, Collection<FindingUpdate> updates) {
		// groupingBy rejects null keys, so every finding must have a remote resource. With no
		// updates, the slot root gets no children.
		Map<RemoteResourceReference, List<FindingUpdate>> remoteResources = updates.stream()
				.collect(Collectors.groupingBy(update -> update.getUpdatedFinding().getRemoteResource()));

		TreeNode rootNode = new TreeNode(slot);

		TreeNode[] remoteResourceNodes = link(rootNode, toNodes(remoteResources.keySet()));

		for (TreeNode remoteResourceNode : remoteResourceNodes) {
			// Works because each node's value is the map key itself.
			List<FindingUpdate> findingUpdates = remoteResources.get(remoteResourceNode.getValue());
			link(remoteResourceNode, toNodes(findingUpdates));
		}

		return rootNode;
	}

	/**
	 * Sets both parent and children links, so the content provider can navigate up and down.
	 */
	private static TreeNode[] link(TreeNode parent, TreeNode[] children) {
		for (TreeNode child : children) {
			child.setParent(parent);
		}
		parent.setChildren(children);
		return children;
	}

	/**
	 * The array is sized from size(), so the collection must not change while this runs.
	 */
	private static TreeNode[] toNodes(Collection<?> values) {
		TreeNode[] nodes = new TreeNode[values.size()];
		int i = 0;
		for (Object value : values) {
			nodes[i++] = new TreeNode(value);
		}
		return nodes;
	}

}
