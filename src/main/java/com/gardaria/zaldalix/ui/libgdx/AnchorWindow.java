/*
 * Modal dialog that lets the user retype an anchor segment's length in thousandths, then moves the
 * subject object so the anchor takes that length. setAnchor fills the field with the current
 * length; apply turns the entry back into a length and shifts the subject's world position by the
 * gap, along the anchor's direction mapped through the inverse view matrix. setAnchor,
 * setInverseViewTransform and setSubject must all be called before Apply is pressed.
 */
package com.gardaria.zaldalix.ui.libgdx;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

import dressing.mathutils.Vector4;

import melrorio.object3d.Object3D;
import melrorio.shapes.LineSegment;

public class AnchorWindow extends Window {
	private LineSegment anchor;
	private Matrix4 inverseViewTransform;

	private Object3D subject;
	private TextField textField;

	public AnchorWindow(String title, Skin skin) {
		super(title, skin);
		this.setModal(true);
		createControl(skin);
		pack();
	}

	private void createControl(Skin skin) {
		Label distanceLabel = new Label("Distance:", skin);
		textField = new TextField("", skin);
		// Only digits are accepted, so an entry can't be negative or fractional.
		textField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
		TextButton applyButton = new TextButton("Apply", skin);
		TextButton cancelButton = new TextButton("Cancel", skin);
		applyButton.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				apply();
			}
		});
		cancelButton.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				cancel();
			}
		});
		add(distanceLabel).left().padRight(10);
		add(textField).width(120).expandX().fillX();
		row().padTop(10);
		add(applyButton).right().padRight(5);
		add(cancelButton).left();
	}

	public void apply() {
		float desiredDst;
		try {
			// Empty text, or digits beyond int range, throw here, which leaves the window open and
			// nothing moved.
			desiredDst = Integer.parseInt(textField.getText()) * 0.001f;
		} catch (NumberFormatException e) {
			return;
		}
		// Example: length 0.25 shows as 250; entering 200 gives 0.2, so difference is 0.05 and the
		// subject moves 0.05 along the direction, while an entry above 250 gives a negative
		// difference and moves it the opposite way.
		float difference = anchor.getLength() - desiredDst;
		Vector3 dir = new Vector4(anchor.getDirection().x, anchor.getDirection().y, 0, 0).mul(inverseViewTransform)
				.nor().scl(difference);
		subject.getWorldObject().getRealWorldPosition().add(dir);
		subject.updatePosition();
		this.remove();
	}

	public void cancel() {
		this.remove();
	}

	public LineSegment getAnchor() {
		return anchor;
	}

	public void setAnchor(LineSegment anchor) {
		this.anchor = anchor;
		// Shows the length times 1000, rounded to a whole number, in the same units that apply
		// reads back.
		textField.setText(String.format("%d", Math.round(anchor.getLength() * 1000)));
	}

	public Matrix4 getInverseViewTransform() {
		return inverseViewTransform;
	}

	public void setInverseViewTransform(Matrix4 inverseViewTransform) {
		this.inverseViewTransform = inverseViewTransform;
	}

	public Object3D getSubject() {
		return subject;
	}

	public void setSubject(Object3D subject) {
		this.subject = subject;
	}

}
