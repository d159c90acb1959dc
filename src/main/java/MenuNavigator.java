/*
 * Drives a two-level menu built from AppConfig.recommendations: state 1 lists group names, and
 * state 2 lists one group's entries with their urls. A key left in queuedKey is handled on the
 * next tick(), where -1 and -2 move the list and the select and back keys call setState. setState
 * starts a slide, rebuilds menuList and puts a "返回" row at index 0. history keeps up to three
 * main-menu indexes, so leaving a submenu restores the selection. tick() also turns a long-pending
 * key into a repeating held key and runs each slide to its end.
 */
import javax.microedition.io.ConnectionNotFoundException;

public final class MenuNavigator {
	
	/**
	 * 宽度和高度, 绘制时用作裁剪区域
	 */
	int width = AppConfig.screenWidth;
	int height = AppConfig.screenHeight;
	
	/**
	 * 当前页面的模式, 1为主菜单, 2为子菜单
	 */
	int state;
	
	/**
	 * 核心控件, 菜单列表和滑动过渡层
	 */
	ScrollableList menuList, overlayList;
	
	/**
	 * 进入子菜单时记录的主菜单选项索引, 最多记录3级
	 */
	int[] history;
	private int historySize;

	/**
	 * 按键处理相关变量
	 */
	int pendingKey;
	int queuedKey;
	int releasedKey;
	/**
	 * Once set, it moves the list on every tick in which no key is pending or released, and only
	 * reset() clears it.
	 */
	int heldKey;
	int holdCount;
	
	/**
	 * 滑动动画控制相关变量
	 */
	boolean slideIn;
	int slideOffset;
	boolean animating;
	private int slideSteps = 3;
	
	public MenuNavigator(PlaylistManager playlist) {
	}
	
	public final void tick() {
		
		// 处理排队等待的按键
		if (queuedKey != 0) {
			handleKey(queuedKey);
			queuedKey = 0;
		}
		
		/**
		 * 按键持续按下超过5帧后认定为长按, 之后每帧重复移动列表
		 */
		if (this.pendingKey != 0) {
			// Post-increment compares the old count, so starting from 0 the key is promoted on the
			// seventh tick it stays pending.
			if (this.holdCount++ > 5) {
				// 当前按键已被认定为长按
				this.heldKey = this.pendingKey;
				this.pendingKey = 0;
			}
		} else if (this.releasedKey != 0) {
			this.releasedKey = 0;
		} else if (this.heldKey != 0) {
			int key = this.heldKey;
			if (key == -1) {
				this.menuList.previous();
			} else if (key == -2) {
				this.menuList.next();
			}
		}
		
		/**
		 * 页面滑动控制部分实现
		 */
		while (this.animating) {
			// 计算页面滑动速度
			int width = SkinLoader.listbarBg.getWidth();
			
			// 检测是否到达最右边,滑动完毕则停止动画
			if (this.slideIn) {
				// Each pass moves width / slideSteps: width 240 gives 80, 160, 240 and stops after
				// three passes, while width 100 gives 33, 66, 99, 132 and is then clamped to 100.
				this.slideOffset += width / this.slideSteps;
				
				if (this.slideOffset >= width) {
					AppConfig.backBufferDirty = true;
					this.animating = false;
					this.slideOffset = width;
				}
			} else {
				// 后退动画使页面的右侧区域滑向左边
				this.slideOffset -= width / this.slideSteps;

				// 后退到最左边,停止动画
				if (this.slideOffset <= -width) {
					AppConfig.backBufferDirty = true;
					this.animating = false;
					this.slideOffset = -width;
				}
			}
			// 通过repaint()请求重绘屏幕,serviceRepaints()立即执行重绘操作
			KuGouPlayer.canvas.repaint();
			// serviceRepaints() waits for the paint to finish, so the whole slide plays out inside
			// this single tick() call.
			KuGouPlayer.canvas.serviceRepaints();
		}
	}
	
	/**
	 * 响应用户按键操作,跳转页面或执行列表update
	 */
	private void handleKey(int keyCode) {
		if (keyCode == -1) {
			menuList.previous();
			return;
		}else if (keyCode == -2) {
			menuList.next();
			return;
		}
		switch (this.state) {
		
		case 1://主菜单页面的返回键不是直接上一级, 而是直接返回列表
			// -6/-5: 选择键
			if ((keyCode == -6) || (keyCode == -5)) {
				if (this.hasSelectableItem()) {
					
					//记录当前选择的索引
					int selectedIndex = menuList.getSelectedIndex();
					System.out.println("记录:"+selectedIndex);
					
					//如果还有返回空间就记录当前选择项, 以便从子页面返回时恢复
					if (this.historySize < 3) {
						// Saved before setState(2), because setState(2) reads this same selected
						// index to choose the group and then clears the list.
						this.history[this.historySize++] = selectedIndex;
					}
					
					this.setState(2);
				}else{//单击了空列表或返回项时跳转到列表界面
					AppConfig.recommendScreenOpen = false;
					this.history = new int[3];
					this.historySize = 0;
					KuGouPlayer.canvas.setScreen(4);
					System.out.println("返回到列表界面");
					return;
				}
				
			}else if (keyCode == -7) {// 返回键
				AppConfig.recommendScreenOpen = false;
				this.history = new int[3];
				this.historySize = 0;
				KuGouPlayer.canvas.setScreen(4);
				System.out.println("返回到列表界面");
			}
			break;
		
		case 2:
			if ((keyCode == -6) || (keyCode == -5)) {
				if (this.hasSelectableItem()) {
					try {
						// When this is set, the url is stored and dialog preset 14 is queued
						// instead of calling ServerUtil.reportAd directly.
						if (AppConfig.warnBeforeNetwork) {
							AppConfig.launchMode = 0;
							
							AppConfig.launchUrl = menuList.getSelectedItem().url;
							AppConfig.dialogQueue.addPreset(14);
						
						} else {
							ServerUtil.reportAd(menuList.getSelectedItem().url);
						}
					} catch (ConnectionNotFoundException cnfe) {
						AppConfig.dialogQueue.addPreset(9);
					}
					System.out.println("弹出浏览器");
				} else {//单击了空列表或返回项时跳转到父页面处理
					this.setState(1);
					// Must follow setState(1), which selects index 1, so that the restored index
					// overrides that default.
					this.goBackInHistory();
				}
			} else if (keyCode == -7){
				this.setState(1);
				this.goBackInHistory();
			}
			break;
		}
	}
	
	public final void setState(int newState) {
		// A call with the current state does nothing, so no slide starts and the list is not
		// rebuilt.
		if (newState != this.state) {
			
			// 页面切换动画
			switch (newState) {
			
			case 1:
				this.startSlide(true);
				break;
			case 2:
				this.startSlide(false);
				break;
			
			default:
				break;
			
			}

			this.menuList.showIndex = true;
		
			/**
			 * 列表项数据加载
			 */
			switch (newState) {
			
			case 1: {
				this.menuList.clear();
				
				// 添加主菜单的所有条目(应答的组少于总数时,缺的组名为null,不加)
				String[] names = AppConfig.recommendations.names;
				int num = names.length;
				// Stops at the first null name, so when the response has fewer groups than the
				// array holds, only the filled ones are added.
				for (int j = 0; j < num && names[j] != null; j++) {
					this.menuList.addItem(
					    new MenuItem(names[j], null));
				}
				break;
			}

			case 2: {
				// Row 0 is the "返回" item, so main-menu row k opens group k - 1; for example,
				// selecting row 3 opens group 2.
				int parentIndex = menuList.getSelectedIndex() - 1;
				menuList.clear();
				
				// 如果子页面的名称和内容都存在,添加子页面菜单条目
				String[] names = null;
				
				if (parentIndex >= 0 && parentIndex < AppConfig.recommendations.count) {
					names = AppConfig.recommendations.itemNames[parentIndex];
				}
				String[] contents = null;
				if (parentIndex >=0 && parentIndex < AppConfig.recommendations.count) {
					contents = AppConfig.recommendations.itemUrls[parentIndex];
				}

				if (names != null && contents != null) {
					int length = names.length;

					for (int j = 0; j < length; j++) {
						String name = null, value = "";
						// Splits at the first ':', so "abc:def" gives name "abc" and value "def",
						// while text without ':' keeps an empty value; contents[j] gives the url
						// by position.
						int colonIndex = names[j].indexOf(':');
						if (colonIndex < 0) {
							name = names[j];
						} else {
							name = names[j].substring(0, colonIndex);
							value = names[j].substring(colonIndex + 1);
						}
						this.menuList.addItem(new MenuItem(name,value,contents[j]));
					}
				}
				break;
			}

			default:
				break;
			}

			// 将返回选项添加到列表的首位
			this.menuList.insertItem(new MenuItem("返回", null,
			    null, null, null, null), 0);
			menuList.setSelectedIndex(1);
			
			System.gc();
			this.state = newState;
		}
	}
	
	private boolean hasSelectableItem() {
		return (menuList.items.size() > 0) && 
				(!menuList.getSelectedItem().text.equals("返回"));
	}
	
	private void goBackInHistory() {
		if (this.historySize > 0) {
			System.out.println("返回:"+this.history[this.historySize - 1]);
			// Pops the latest index: with history [4, 0, 0] and size 1, this selects row 4, sets
			// the size to 0 and zeroes that slot.
			this.menuList.setSelectedIndex(this.history[--this.historySize]);
			this.history[this.historySize] = 0;
			System.out.println(menuList.getSelectedIndex());
		} else {
			this.historySize = 0;
		}
	}
	
	private void startSlide(boolean direction) {
		AppConfig.backBufferDirty = true;
		this.overlayList = new ScrollableList(this.menuList);
		this.slideOffset = 0;
		this.animating = true;
		this.slideIn = direction;
	}
	
	void reset() {
		this.holdCount = 0;
		// This also clears heldKey, which tick() never clears on its own.
		this.heldKey = this.releasedKey = this.queuedKey = this.pendingKey = 0;
	}
}
