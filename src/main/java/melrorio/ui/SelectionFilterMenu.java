/*
 * Shows a row of three toggle buttons that switch selection of kitchen elements, worktop or floor
 * geometry, and walls on and off by setting or clearing bits in a shared SelectionFilter supplied
 * through the setter.
 */
package melrorio.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextTooltip;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import melrorio.Commun.SelectionFilter;

public class SelectionFilterMenu extends Table {

	/**
	 * Null until setSelectionFilter is called; a click before that fails inside the listeners.
	 */
	private SelectionFilter selectionFilter;
	public SelectionFilterMenu() {
		   setPosition(0, 0);
	       setWidth(1000);
		   setHeight(120);
		   createControl();
	}
	private void createControl() {
		
		final ImageButton btnCabinet=new ImageButton(InMemorySkinService.getInstance().getSkin(),"cabinet");
		btnCabinet.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// The button's own listener toggles the checked state before this one runs, so
				// isChecked is the new state: checked activates the bit, unchecked clears it.
				if (btnCabinet.isChecked())
					   getSelectionFilter().active(SelectionFilter.KITCHEN_ELEMENT_BIT);
				else getSelectionFilter().inactive(SelectionFilter.KITCHEN_ELEMENT_BIT);
			}});
		// Only the cabinet button starts checked, and setting it here runs no click listener, so
		// the filter's initial bits must already match.
		btnCabinet.setChecked(true);
		TextTooltip  tooltip=new TextTooltip("basculer la sélection des éléments",InMemorySkinService.getInstance().getSkin());
		btnCabinet.addListener(tooltip);
		
		final ImageButton btnWall=new ImageButton(InMemorySkinService.getInstance().getSkin(),"wall");
		btnWall.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (btnWall.isChecked())
					   getSelectionFilter().active(SelectionFilter.WALL_BIT);
				else getSelectionFilter().inactive(SelectionFilter.WALL_BIT);
			}});
		TextTooltip  wallToolTip=new TextTooltip("basculer la sélection des murs",InMemorySkinService.getInstance().getSkin());
		btnWall.addListener(wallToolTip);
		final ImageButton btnMarble=new ImageButton(InMemorySkinService.getInstance().getSkin(),"marble");
		
		btnMarble.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (btnMarble.isChecked())
					   getSelectionFilter().active(SelectionFilter.GEOMETRY_BIT);
				else getSelectionFilter().inactive(SelectionFilter.GEOMETRY_BIT);
			}});
		TextTooltip  geoToolTip=new TextTooltip("basculer la sélection(plan de travail/sol)",InMemorySkinService.getInstance().getSkin());
		btnMarble.addListener(geoToolTip);
		// Defaults apply only to cells added afterwards, so this must precede the add calls; each
		// cell is 64 by 64 with 5 padding.
		defaults().size(64).pad(5).center();
		add(btnCabinet);
		add(btnMarble);
		add(btnWall);
		setVisible(true);
	}
	public SelectionFilter getSelectionFilter() {
		return selectionFilter;
	}
	public void setSelectionFilter(SelectionFilter selectionFilter) {
		this.selectionFilter = selectionFilter;
	}
}
