/*
 * Provides arrow-key focus navigation among buttons. Each registered button gets an ArrayObject
 * with up, down, left and right neighbours, and a neighbour may be another button or a SimpleTask
 * to run instead of moving. The focused button is outlined by a FreesizeWindow added to the parent
 * model; selectFrame rebuilds it and moveFrame repositions it. Links come from add, setWithButton,
 * setReverseOrder or the nearest-button search in setAutoOrder. The center key replays a full
 * press cycle on the focused button.
 */
package syronor.togabito;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import syronor.togabito.object.FreesizeWindow;

public class KeyAdapter extends Sprite implements IArrowKeyListener{
	
	/**
	 * arrayMatrix holds the entries for iteration, and buttonDictionary maps each button to its
	 * entry for lookup; add updates both.
	 */
	HashSet<ArrayObject> arrayMatrix=new HashSet<ArrayObject>();
	HashMap<Button,ArrayObject> buttonDictionary=new HashMap<Button,ArrayObject>();

	/**
	 * select is the focused button. first and the per-direction firsts choose the focus when
	 * nothing is selected.
	 */
	Button select=null;
	Button first=null;
	Button upFirst;
	Button downFirst;
	Button leftFirst;
	Button rightFirst;

	public KeyAdapter()
	{
		super(0.0,0.0,null,0);
	}

	public void onArrowKey(Direction key) {
		// With nothing selected, an arrow key only picks a starting button: the first for that
		// direction if set, otherwise first. It does not follow any link.
		if(select==null)
		{
			if(leftFirst!=null && key==Direction.LEFTKEY)
			{
				select=leftFirst;
			}
			if(rightFirst!=null && key==Direction.RIGHTKEY)
			{
				select=rightFirst;
			}
			if(upFirst!=null && key==Direction.UPKEY)
			{
				select=upFirst;
			}
			if(downFirst!=null && key==Direction.DOWNKEY)
			{
				select=downFirst;
			}
			if(select==null)
				select=first;
			if(select!=null)
				selectFrame();
			return;
		}
		Object next=null;
		switch(key)
		{
		case LEFTKEY:
			// The focused button is expected to be registered, because the entry from the lookup
			// is used without a null check.
			next=buttonDictionary.get(select).left;
			break;
		case RIGHTKEY:
			next=buttonDictionary.get(select).right;
			break;
		case UPKEY:
			next=buttonDictionary.get(select).up;
			break;
		case DOWNKEY:
			next=buttonDictionary.get(select).down;
			break;
		}
		if(next!=null)
		{
			if(next instanceof Button)
			{
				select=(Button)next;
				selectFrame();

			}
			else if(next instanceof ViewController.SimpleTask)
			{
				ViewController.SimpleTask task=(ViewController.SimpleTask)next;
				parent.controller.addTask(task);
			}
		}

	}
	
	public void selectFrame()
	{
		if(select==null)
		{
			return;
		}
		// The old frame is removed and a new one is built each time, sized to the button's scaled
		// width and height and drawn one priority above it.
		if(selectFrame!=null)
			selectFrame.remove();

		selectFrame=new FreesizeWindow(select.x,select.y,null,select.priority+1,(int)(select.width*select.scaleValueX),(int)(select.height*select.scaleValueY));
		// Without a parent the frame is created but added to no model.
		if(parent!=null)
			parent.add(selectFrame);
		selectFrame.setVisible(select.visible);
	}

	/**
	 * Only repositions and re-shows the existing frame; it keeps the size from the last
	 * selectFrame call.
	 */
	public void moveFrame()
	{
		if(select!=null)
		{
			if(selectFrame!=null)
			{
				selectFrame.setX(select.x);
				selectFrame.setY(select.y);
				selectFrame.setVisible(select.visible);
			}
		}
	}

	FreesizeWindow selectFrame;
	@Override
	public void onCenterKey() {
		
		// Each step rechecks select because a hook may clear the selection. The sequence mimics a
		// full press, click, release and cancel, then calls onCenterKey.
		if(select!=null)
			select.onPressed();
		if(select!=null)
			select.onClicked();
		if(select!=null)
			select.onReleased();
		if(select!=null)
			select.onCanceled();
		if(select!=null)
			select.onCenterKey();
	}
	public void add(Button own,Object u,Object d,Object l,Object r)
	{
		// Adding a button again replaces its dictionary entry, but the earlier ArrayObject stays
		// in arrayMatrix because each new ArrayObject counts as a distinct set element.
		if(own==null)
			return;
		ArrayObject obj=new ArrayObject(own,u,d,l,r);
		arrayMatrix.add(obj);
		buttonDictionary.put(own, obj);
	}
	public void setWithButton(Button button,Direction dir,Object other)
	{
		if(button==null)
			return;
		// The button must already have been added; its entry is updated without a null check.
		ArrayObject object=buttonDictionary.get(button);
		if(dir==Direction.DOWNKEY)
		{
			object.down=other;
		}
		else if(dir==Direction.UPKEY)
		{
			object.up=other;
		}
		else if(dir==Direction.LEFTKEY)
		{
			object.left=other;
		}
		else if(dir==Direction.RIGHTKEY)
		{
			object.right=other;
		}
	}

	public void select(Button own)
	{
		if(buttonDictionary.containsKey(own))
		{
			select=own;
			selectFrame();
		}
		else if(own==null)
		{
			select=null;
			if(selectFrame!=null)
			selectFrame.remove();

		}
	}
	public Button getSelect()
	{
		return select;
	}
	/**
	 * Obj value is null recommend 
	 * @param key
	 * @param obj
	 */
	public void setFirst(Direction key,Button obj)
	{
		// Each of the four directions has its own case, so first changes only through the other
		// overload.
		switch (key) {
		case LEFTKEY:
			leftFirst=obj;
			break;
		case RIGHTKEY:
			rightFirst=obj;
			break;
		case UPKEY:
			upFirst=obj;
			break;
		case DOWNKEY:
			downFirst=obj;
			break;
		default:
			first=obj;
			break;
		}
	}
	/**
	 * obj is default first select Button;
	 * @param obj
	 */
	public void setFirst(Button obj){
		this.first=obj;
	}

	public void setReverseOrder()
	{
		
		// Fills in only empty opposite links. For example, if A's up is B and B's down is null,
		// B's down becomes A. Links already set are never overwritten, and SimpleTask or
		// unregistered neighbours are skipped.
		for(ArrayObject i:arrayMatrix)
		{
			if(i.up!=null && i.up instanceof Button)
			{
				ArrayObject o=buttonDictionary.get(i.up);
				if(o!=null && o.down==null)
					o.down=i.button;
			}
			if(i.down!=null && i.down instanceof Button)
			{
				ArrayObject o=buttonDictionary.get(i.down);
				if(o!=null && o.up==null)
					o.up=i.button;
			}
			if(i.left!=null &&  i.left instanceof Button)
			{
				ArrayObject o=buttonDictionary.get(i.left);
				if(o!=null && o.right==null)
					o.right=i.button;
			}
			if(i.right!=null && i.right instanceof Button)
			{
				ArrayObject o=buttonDictionary.get(i.right);
				if(o!=null && o.left==null)
					o.left=i.button;
			}
		}
	}
	/**
	 * first resist modelBase children
	 */
	public void setAutoOrder(ModelBase m)
	{
		// Only children that are Buttons and active take part.
		ArrayList<Button> buttons=new ArrayList<Button>();
		for(Sprite i:m.getChildren())
		{
			if(i instanceof Button && i.isActive)
			{
				buttons.add((Button)i);
			}
		}
		setAutoOrder(buttons);
	}
	public void setAutoOrder(List<Button> array)
	{

		// For each button, the nearest other button on each side by x+y distance becomes that
		// neighbour. For example, from (0,0), buttons at (10,0) and (5,8) are both to the right at
		// distances 10 and 13, so (10,0) becomes right. (5,8) is also below, so one button can be
		// the neighbour in two directions. On a tie the earlier button in the list is kept.
		for(Button i:array)
		{
			Button up=null;
			Button down=null;
			Button left=null;
			Button right=null;
			for(Button t:array)
			{
				if(i.x<t.x)
				{
					if(right==null || (getMLength(i,t)<getMLength(i,right)))
						right=t;
				}
				if(i.x>t.x)
				{
					if(left==null ||  (getMLength(i,t)<getMLength(i,left)))
						left=t;

				}
				if(i.y<t.y)
				{
					if(down==null || (getMLength(i,t)<getMLength(i,down)))
						down=t;

				}
				if(i.y>t.y)
				{
					if(up==null || (getMLength(i,t)<getMLength(i,up)))
						up=t;

				}
			}
			// The first button processed becomes first when no default start was set.
			add(i,up,down,left,right);
			if(first==null)
				setFirst(i);
		}
	}

	

	/**
	 * Manhattan distance. A null argument gives Double.MAX_VALUE, so it never wins a nearest
	 * comparison.
	 */
	private double getMLength(Button a,Button b)
	{
		if(a==null || b==null)
			return Double.MAX_VALUE;
		return Math.abs(a.x-b.x)+Math.abs(a.y-b.y);
	}
	class ArrayObject
	{
		Button button;
		Object up;
		Object down;
		Object left;
		Object right;
		public ArrayObject(Button own,Object u,Object d,Object l,Object r)
		{
			button=own;
			up=u;
			down=d;
			left=l;
			right=r;
		} 
	}
	/**
	 * Returns null for anything that was never added.
	 */
	ArrayObject get(Object key)
	{
		return buttonDictionary.get(key);
	}
	/**
	 * Clear Dictionary!
	 */
	public void clear()
	{
		// Drops all links, the focus and the starting buttons, and removes the frame; the adapter
		// stays usable afterwards.
		arrayMatrix.clear();
		buttonDictionary.clear();
		select=null;
		first=null;
		rightFirst=null;
		upFirst=null;
		downFirst=null;
		leftFirst=null;
		if(selectFrame!=null)
			selectFrame.remove();
		selectFrame=null;
	}
	/**
	 * Frush dic and remove sprite
	 */
	@Override
	public void remove()
	{
		// Links and the frame are cleared before the sprite itself is removed.
		clear();
		super.remove();
	}
	/**
	 * @return always null
	 */
	public static KeyAdapter defaultKeyAdapter()
	{
		return null;
	}
}
