/*
 * Runs a drawing loop forever. Each pass waits up to 30 ms on the canvas lock, applies one queued
 * size, and asks the overlay and the screen whether they need drawing. It paints the dirty ones
 * and the soft-key bar into the back buffer, clipped to the dirty area, and then flushes that area
 * once the lock is released. m.lock is both the monitor and the dirty rectangle: handleTouch calls
 * grow it, and its width and height drop to zero after each completed pass.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class RenderLoop implements Runnable {

	RenderLoop(MainCanvas mc) {
		m = mc;
	}

	public final void run() {
		// The back buffer is fetched once, before the loop, and reused for every frame.
		m.backBuffer = MainCanvas.getGraphicsOf(m);
		do {
			// The flush waits for the event thread, whose key and show handlers take m.lock, so
			// it runs after the lock is released.
			int fx = 0, fy = 0, fw = 0, fh = 0;
			synchronized (m.lock) {
				try {
					// An interrupt skips the pass. This continue and the ones below exit before
					// the rectangle is zeroed, so its dirty area carries over to the next pass.
					m.lock.wait(30L);
				} catch (InterruptedException e) {
					continue;
				}
				try {
					long freeMemory = Runtime.getRuntime().freeMemory();
					// Below 256 KB of free memory a collection is requested before drawing.
					if (freeMemory < 256 * 1024) {
						System.gc();
					}
					if (m.currentScreen == null || MainCanvas.getBusyCount(m) > 0) {
						continue;
					}
					// Only one queued size is taken per pass, and it is applied only when it
					// differs from the last size used.
					if (m.pendingSizes.size() > 0) {
						int size[] = (int[]) m.pendingSizes.firstElement();
						m.pendingSizes.removeElementAt(0);
						if (MainCanvas.getLastWidth(m) != size[0] || MainCanvas.getLastHeight(m) != size[1]) {
							m.setSize(size[0], size[1]);
						}
					}
					// A full repaint makes the whole canvas dirty, resets the screen and sets
					// drawPending, so the pass draws even if no component reports a change.
					if (m.needsRepaint) {
						m.needsRepaint = false;
						m.lock.x = 0;
						m.lock.y = 0;
						m.lock.width = m.getWidth2();
						m.lock.height = m.getHeight2();
						m.currentScreen.reset2();
						m.drawPending = true;
					}
					int overlayDirty = 0;
					if (m.currentDisplay != null) {
						overlayDirty = m.currentDisplay.handleTouch(m.lock, 0, 0) ? 1 : 0;
						// The screen is also reset while the overlay is a MenuList in state 2 or a
						// ComboBox in state 1.
						if (m.currentDisplay instanceof MenuList
								&& ((MenuList) m.currentDisplay).state == 2
								|| m.currentDisplay instanceof ComboBox
								&& ((ComboBox) m.currentDisplay).state == 1) {
							m.currentScreen.reset2();
						}
					}
					boolean screenDirty = m.currentScreen.handleTouch(m.lock, 0, 0);
					if (!m.drawPending && !screenDirty && overlayDirty == 0) {
						continue;
					}
					m.drawPending = false;
					m.backBuffer.setClip(m.lock.x, m.lock.y, m.lock.width, m.lock.height);
					// When the screen is dirty, the screen, the soft-key bar and then the overlay
					// are drawn, so the overlay stays on top; when only the overlay is dirty, just
					// the overlay is redrawn.
					if (screenDirty) {
						try {
							m.currentScreen.paint(m.backBuffer);
						} catch (Throwable e) {
						}
						Graphics g = m.backBuffer;
						int width = m.getWidth2(), height = m.getPreferredHeight((Widget) null);
						g.setColor(0x5994C4);
						// The bar is fontHeight + 2 pixels tall, and the fillRect squares off its
						// top quarter; with fontHeight 14, the bar is 16 pixels and its top 4 rows
						// have square corners.
						g.fillRoundRect(0, height, width, m.fontHeight + 2, 11, 11);
						g.fillRect(0, height, width, m.fontHeight + 2 >> 2);
						if (MainCanvas.isStopped(m)) {
							g.setColor(12244462);
							if (m.gameState != null && m.gameState.leftItem != null) {
								g.fillTriangle(2, height + 2, 2, height + m.fontHeight, 10, height + m.fontHeight);
							}
							if (m.gameState != null && m.gameState.rightItem != null) {
								g.fillTriangle(width - 2, height + 2, width - 2, height + m.fontHeight, width - 10,
										height + m.fontHeight);
							}
						}
						height++;
						// Labels are bright only while no overlay is shown and the item's visible
						// flag is on; otherwise they are drawn dimmed.
						if (m.gameState != null && m.gameState.leftItem != null) {
							if (m.currentDisplay == null && m.gameState.leftVisible) {
								g.setColor(16777215);
							} else {
								g.setColor(10526880);
							}
							TextFonts.drawLine(m.gameState.leftItem.text, null, g, 3, height, -1, m.fontObj);
						}
						if (m.gameState != null) {
							if (m.currentDisplay == null
									&& m.gameState.rightVisible) {
								g.setColor(16777215);
							} else {
								g.setColor(10526880);
							}
							// The right label ends 3 pixels from the edge. Without a right item,
							// MenuList.menuLabel is shown instead, bright while a MenuList overlay
							// is open.
							if (m.gameState.rightItem != null) {
								TextFonts.drawLine(m.gameState.rightItem.text, null, g,
										width - (TextFonts.charsWidth(
												m.gameState.rightItem.text, m.fontObj) + 3), height, -1, m.fontObj);
							} else {
								if (m.currentDisplay instanceof MenuList) {
									g.setColor(16777215);
								}
								TextFonts.drawLine(
										MenuList.menuLabel,
										null,
										g,
										width
												- (TextFonts.charsWidth(
														MenuList.menuLabel, m.fontObj) + 3), height, -1, m.fontObj);
							}
						}
						if (m.currentDisplay != null) {
							m.currentDisplay.paint(m.backBuffer);
						}
					} else if (overlayDirty != 0) {
						m.currentDisplay.paint(m.backBuffer);
					}
					// The rectangle is copied here because it is zeroed before the lock is
					// released and the flush runs outside the lock.
					fx = m.lock.x;
					fy = m.lock.y;
					fw = m.lock.width;
					fh = m.lock.height;
				} catch (OutOfMemoryError e) {
				} catch (RuntimeException e) {
					e.printStackTrace();
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
				m.lock.width = 0;
				m.lock.height = 0;
			}
			// Nothing is flushed when the pass drew nothing or ended in an error before the copy.
			if (fw > 0 && fh > 0) {
				((GameCanvas) m).flushGraphics(fx, fy, fw, fh);
			}
		} while (true);
	}

	private final MainCanvas m;

}
