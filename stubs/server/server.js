// Stand-in for the AeroStream desktop server, on 127.0.0.1 only: discovery (UDP 8888), licence
// (GET /api/settings, always tier "free"), tally (WebSocket on 3000: type live or off here) and
// stream ingest (TCP 1935, data discarded). One line is printed per request or event.
const dgram = require('dgram'), http = require('http'), net = require('net'), readline = require('readline');
const { WebSocketServer } = require('ws');
const host = '127.0.0.1';
let live = false;
const tally = () => JSON.stringify({ type: 'tally', live });

const udp = dgram.createSocket('udp4').on('message', (msg, from) => {
  console.log(`discovery ${msg} from ${from.address}:${from.port}`);
  if (String(msg) === 'AEROSTREAM_DISCOVER') udp.send('AEROSTREAM_SERVER', from.port, from.address);
});
udp.bind(8888, host);

const server = http.createServer((req, res) => {
  console.log(`http ${req.method} ${req.url}`);
  if (req.url !== '/api/settings') return res.writeHead(404).end();
  res.setHeader('Content-Type', 'application/json');
  res.end(JSON.stringify({ licenseInfo: { tier: 'free' } }));
}).listen(3000, host);
const wss = new WebSocketServer({ server }).on('connection', ws => {
  console.log(`tally client connected, sent live=${live}`);
  ws.send(tally());
  ws.on('close', () => console.log('tally client disconnected'));
});

readline.createInterface({ input: process.stdin }).on('line', line => {
  if (!['live', 'off'].includes(line.trim())) return console.log('type live or off');
  live = line.trim() === 'live';
  console.log(`tally live=${live} to ${wss.clients.size} client(s)`);
  wss.clients.forEach(ws => ws.send(tally()));
});

net.createServer(socket => {
  console.log(`ingest connected from ${socket.remotePort}`);
  socket.on('data', () => {}).on('close', () => console.log(`ingest from ${socket.remotePort} closed`));
}).listen(1935, host);
console.log('stand-in server on 127.0.0.1: UDP 8888, HTTP/WebSocket 3000, ingest 1935');
